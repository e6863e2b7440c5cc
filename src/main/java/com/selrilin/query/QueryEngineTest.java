/*
 * Exercises the query service behind QueryEngine from the command line: it looks up a few fixed
 * concepts, maps fixed sample queries under each of the three application modes, then maps every
 * line of a query file (or of configured default files) and can repeat a file many times to watch
 * memory. Mode 1 uses the query mapper, mode 2 the indexing mapper and mode 3 the text
 * term-concept lookup, and the mode number picks the branch in each test helper. Results go to the
 * log at debug level and term occurrences to standard output. An instance field counts unfinished
 * threaded requests so the threaded timing test can wait for them.
 */
package com.selrilin.query;

import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.KBHelper;
import com.selrilin.query.mapping.BNR;
import com.selrilin.query.mapping.TermOccurrence;
import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Test code for QueryEngine.
 * 
 */
public class QueryEngineTest {
    private static final Logger LOGGER = Logger.getLogger( QueryEngineTest.class );
    /**
     * Counts QueryThread tasks that are submitted but not finished; testQueryThreaded increments
     * it per task and each task decrements it in its finally block, so the waiting loop ends once
     * it returns to zero.
     */
    private AtomicInteger activeThreads = new AtomicInteger();
    public QueryEngineTest() {
        // force QueryService load
        QueryEngine.getQueryService();
    }
    /**
     * Options are read in pairs, so "-f q.txt -stress 5" gives file "q.txt", stress true and 5
     * cycles; a flag with no following value throws ArrayIndexOutOfBoundsException and a
     * non-numeric cycle count throws NumberFormatException, and both land in the catch that prints
     * usage and exits with 1.
     */
    public static void main( String args[] ) {
        String usage = "usage: QueryEngineTest -f file -stress cycles \n" +
                " -f               input file containing queries or text \n" +
                " -stress cycles   stress test, number of cycles   \n";
        try {
            String file = null;
            int cycles = 0;
            boolean stress = false;
            for( int i=0; i<args.length; ++i ) {
                if( args[i].equals( "-f" )) {
                    file = args[++i];
                } else if( args[i].equals( "-stress" )) {
                    stress = true;
                    cycles = Integer.parseInt( args[++i] );
                }
            }
            // Loading the service here and again in the constructor runs any one-time setup before
            // the timed tests begin.
            QueryEngine.getQueryService();
            QueryEngineTest tester = new QueryEngineTest();
            testConcepts();
            // test all applications
            testQueries( 1 );
            // Each mode maps the same sample queries, so the three outputs can be compared line by
            // line.
            testQueries( 2 );
            testQueries( 3 );
            // With a file, all three modes map it and stressing is possible; without one only the
            // mode-1 default files and the text directory run, and "-stress" is ignored.
            if( file != null ) {
                tester.testHealthConceptMapperFile( file, 1 );
                tester.testHealthConceptMapperFile( file, 2 );
                tester.testHealthConceptMapperFile( file, 3 );
                if( stress ) stressTestQueryParsing( file, cycles );
            } else {
                tester.testDefaultFiles( 1 );
            }
            // An explicit exit ends the JVM even if the service left non-daemon threads running.
            System.exit( 0 );
        } catch( Exception e ) {
            LOGGER.error( e, e );
            System.err.println(usage);
            System.exit(1);
        }
    }
    private void testStaticData() {
        System.out.println( "CA -> " + KBHelper.stateCodetoStateName("CA") );
        System.out.println( "ca -> " + KBHelper.stateCodetoStateName("ca") );
    }
    /**
     * Each configured file runs only when its mode matches app, so a call with app 1 maps just
     * query_test_file; the text directory, when configured, runs whatever app is, first in mode 2
     * and then in mode 1.
     */
    private void testDefaultFiles( int app ) {
        Config config = Config.getConfig( "qe" );
        String dir = config.getValue( "test_dir" );
        String queryfile = config.getValue( "query_test_file" );
        if( queryfile != null && app == 1 ) {
            // The path is built by plain concatenation; a missing file is skipped quietly by the
            // existence check in testHealthConceptMapperFile.
            testHealthConceptMapperFile( dir+File.separator+queryfile, 1 );
        }
        String nonh_queryfile = config.getValue( "query_nonh_test_file" );
        if( nonh_queryfile != null && app == 2 ) {
            testHealthConceptMapperFile( dir+File.separator+nonh_queryfile, 2 );
        }
        String linkerfile = config.getValue( "linker_test_file" );
        if( linkerfile != null && app == 3 ) {
            testHealthConceptMapperFile( dir+File.separator+linkerfile, 3 );
        }
        String textdir = config.getValue( "text_test_dir" );
        if( textdir != null ) {
            TextParsingTest tttest = new TextParsingTest();
            tttest.testMapTextDir( textdir, null, 2 );
            tttest.testMapTextDir( textdir, null, 1 );
        }
    }
    /**
     * Each call pairs a candidate term with a short context, so the same term ("stroke" or "cold")
     * can be checked in different surroundings.
     */
    private static void testTerms() {
        try {
            String term = "nonterm";
            LOGGER.debug( term + " -> " + QueryEngine.getQueryService().isHealthConceptTerm(term,"nonterm = not term"));
            term = "stroke";
            LOGGER.debug( "heart " + term + " -> " + QueryEngine.getQueryService().isHealthConceptTerm(term,"heart stroke"));
            LOGGER.debug( "butterfly " + term + " -> " + QueryEngine.getQueryService().isHealthConceptTerm(term,"butterfly stroke"));
            term = "cold";
            LOGGER.debug( term + " day -> " + QueryEngine.getQueryService().isHealthConceptTerm(term,"cold day"));
            LOGGER.debug( "common " + term + " -> " + QueryEngine.getQueryService().isHealthConceptTerm(term,"common cold"));
        } catch( Exception e ) {
            LOGGER.error( e, e );
        }
    }
    /**
     * The average is total elapsed milliseconds divided by num using long division, so 1000
     * lookups in 2500 ms report 2; num of zero throws ArithmeticException, which the catch logs.
     */
    private void testConceptTime( int num ) {
        try {
            long start = System.currentTimeMillis();
            for( int i=0; i<num; ++i ) {
                QueryEngine.getQueryService().getHealthConcept("2791003");
            }
            long time = System.currentTimeMillis() - start;
            long ave = time / num;
            System.out.println( "get concept cycles=" + num + " total(ms)=" + time + " average(ms)=" + ave );
        } catch( Exception e ) {
            LOGGER.error( e, e );
        }
    }
    private static void testConcepts() {
        testConcept( "2791003" );
        testConcept( "2790981" );
        testConcept( "2800541" );
    }
    /**
     * The BNR is fetched before the null check but only profiled when a concept was found; the two
     * getConceptTerms calls, with -1 and with 7, are logged one after the other so their term
     * lists can be compared.
     */
    private static void testConcept( String imuid ) {
        try {
            HealthConcept hc = QueryEngine.getQueryService().getHealthConcept( imuid );
            BNR bnr = QueryEngine.getQueryService().getBnrForImuid( imuid );
            if( hc == null ) {
                LOGGER.debug( "no concept for " + imuid );
            } else {
                LOGGER.debug( hc.profile() );
                LOGGER.debug( bnr.profile() );
                // Only relation concepts for argument 1 are listed, each as concept id and CFN
                // separated by a tab.
                List<HealthConcept> rels = hc.getRelations().getRelationConcepts( 1 );
                for( HealthConcept rel_hc : rels ) {
                    LOGGER.debug( rel_hc.getConceptId() + "\t" + rel_hc.getCFN() );
                }
                List<String> syns = QueryEngine.getQueryService().getConceptTerms( imuid, -1 );
                LOGGER.debug( syns );
                syns = QueryEngine.getQueryService().getConceptTerms( imuid, 7 );
                LOGGER.debug( syns );
            }
        } catch( Exception e ) {
            LOGGER.error( e, e );
        }
    }
    private static void testQueries( int app ) {
        testHealthConceptMapper( "CARDIOVASCULAR", app );
        testHealthConceptMapper( "cancer.", app );
        testHealthConceptMapper( "bad acne", app );
        testHealthConceptMapper( "over-the-counter-medicines", app );
        testHealthConceptMapper( "mary sample obstetrician 94501", app );
        testHealthConceptMapper( "AA is a health problem", app );
        testHealthConceptMapper( "But AA can be an airline, too.", app );
        testHealthConceptMapper( "shingles with skin is health concept", app );
    }
    /**
     * The time logged for modes 1 and 2 covers only the mapper call, not the logging after it;
     * mode 3 logs no time, and any other app value does nothing. Every exception is logged here
     * and never rethrown, so file-driven callers keep going.
     */
    private static void testHealthConceptMapper( String query, int app ) {
        try {
            long start = System.currentTimeMillis();
            HealthConceptMapper mapper = null;
            if( app == 1 ) {
                mapper = QueryEngine.getQueryService().getHealthConceptMapperForQuery(query);
                long span = System.currentTimeMillis()-start;
                LOGGER.debug( "ms=" + span + "\t" + mapper.toString() );
                LOGGER.debug( mapper.profile() );
                LOGGER.debug( mapper.profileAll() );
                showTO( query, mapper.getMappedTerms() );
            } else if( app == 2 ) {
                mapper = QueryEngine.getQueryService().getHealthConceptMapperForIndexing(query);
                long span = System.currentTimeMillis()-start;
                LOGGER.debug( "ms=" + span + "\t" + mapper.toString() );
                LOGGER.debug( mapper.profile() );
                LOGGER.debug( mapper.profileAll() );
                showTO( query, mapper.getMappedTerms() );
            } else if( app == 3 ) {
                // Mode 3 gets a list of term-concept groups for the text and prints the term
                // occurrences of each group.
                List<TextTermConcepts> termCons = QueryEngine.getQueryService().getTermConceptsForText( query, 1, 1, true );
                for( TextTermConcepts ttc : termCons ) {
                    showTO( query, ttc.getTermOccurrences() );
                }
            }
        } catch( Exception e ) {
            LOGGER.error( e, e );
        }
    }
    /**
     * Lines are trimmed before the checks, so blank lines and lines whose first non-space
     * character is '#' are skipped. Each remaining line's span includes logging and printing
     * inside testHealthConceptMapper. n starts at 1 and goes up once per mapped line, and the
     * average is the summed spans divided by n.
     */
    private void testHealthConceptMapperFile( String f, int app ) {
        try {
            File in = new File( f );
            // A missing file returns silently, which lets the default-file runs skip unset test
            // files.
            if( !in.exists() ) return;
            LOGGER.debug( "test mapping queries in " + in.getCanonicalPath() );
            BufferedReader reader = new BufferedReader( new FileReader( in ));
            String line;
            int n = 1;
            long total = 0;
            while(( line=reader.readLine() ) != null ) {
                line = line.trim();
                if( line.startsWith( "#" ) || line.length() == 0 ) continue;
                long start = System.currentTimeMillis();
                testHealthConceptMapper( line, app );
                long span = System.currentTimeMillis() - start;
                ++n;
                total += span;
            }
            reader.close();
            int ave = (int) total / n;
            LOGGER.debug( "query count=" + n + ", average time(ms) per query=" + ave );
        } catch( Exception e ) {
            LOGGER.error( "error in testing query concept mapping; " + e, e );
        }
    }

    /**
     * Prints the query and then one profile per occurrence, so a query with three occurrences is
     * printed three times.
     */
    private static void showTO( String query, List<TermOccurrence> tolist ) throws Exception {
        for( TermOccurrence to : tolist ) System.out.println( query + "\nTO: " + to.profile() );
    }

    /**
     * For each occurrence, the positive and negative term sets of every concept recorded for its
     * normalized term are looked up, and the terms from each set found in the query text are
     * printed next to the full set; a null map means no entry for that term and that side is
     * skipped.
     */
    private static void showTOPosNeg( String query, List<TermOccurrence> tolist ) throws Exception {
        for( TermOccurrence to : tolist ) {
            System.out.println( query + "\nTO: " + to.toString() );
            String norm = to.getNormalizedTerm();
            Map<String,Set<String>> con_pos_map = QueryEngine.getQueryService().getConceptAndPositiveTermsForHomony( norm );
            if( con_pos_map != null ) {
                for( String con : con_pos_map.keySet() ) {
                    Set<String> kws = con_pos_map.get( con );
                    Set<String> match_kws = QueryEngine.getQueryService().selectTermsInText( query, kws );
                    System.out.println( "positive terms: " + kws + " \n  matched: " + match_kws );
                }
            }
            Map<String,Set<String>> con_neg_map = QueryEngine.getQueryService().getConceptAndNegativeTermsForHomony( norm );
            if( con_neg_map != null ) {
                for( String con : con_neg_map.keySet() ) {
                    Set<String> kws = con_neg_map.get( con );
                    Set<String> match_kws = QueryEngine.getQueryService().selectTermsInText( query, kws );
                    System.out.println( "negative terms: " + kws + " \n  matched: " + match_kws );
                }
            }
        }
    }

    /* --- performance --- */
    private void testQuerySequential( String query, int app, int num ) throws Exception {
        // num of zero makes the long division throw ArithmeticException, which goes to the caller;
        // an app other than 1 or 2 times an empty loop.
        long start = System.currentTimeMillis();
        for( int i=0; i<num; ++i ) {
            if( app == 1 ) {
                QueryEngine.getQueryService().getHealthConceptMapperForQuery(query);
            } else if( app == 2 ) {
                QueryEngine.getQueryService().getHealthConceptMapperForIndexing(query);
            }
        }
        long time = System.currentTimeMillis() - start;
        long ave = time / num;
        System.out.println( "sequential cycles=" + num + " total(ms)=" + time + " average(ms)=" + ave );
    }
    /**
     * Runs at most 100 requests at once whatever the thread count. The counter is polled once a
     * second, so the total is rounded up to about a whole second. The average is wall time divided
     * by the number of requests, not the latency of one request. A threads value of zero makes the
     * division throw, and the empty catch hides it, so nothing is printed.
     */
    private void testQueryThreaded( String query, int app, int threads ) {
        long start = System.currentTimeMillis();
        ExecutorService es = Executors.newFixedThreadPool( 100 );
        for( int i=0; i<threads; ++i ) {
            QueryThread thread = new QueryThread( query, app );
            es.submit( thread );
            activeThreads.incrementAndGet();
        }
        try {
            while( activeThreads.intValue() > 0 ) {
                Thread.sleep( 1000 );
            }
            long time = System.currentTimeMillis() - start;
            long ave = time / threads;
            System.out.println( "threads=" + threads + " total(ms)=" + time + " average(ms)=" + ave );
        } catch( Exception e ) {}
    }
    /**
     * Submitted to the executor as a plain task, so run executes on a pool worker, not as a
     * separate thread of its own.
     */
    class QueryThread extends Thread {
        String request = null;
        int app;
        public QueryThread( String request, int app ) {
            this.app = app;
            this.request = request;
        }
        /**
         * The mapper is built only to cause the work and is then dropped; errors are ignored, and
         * the finally block still decrements the counter so the waiting loop can end.
         */
        public void run() {
            try {
                HealthConceptMapper mapper = null;
                if( app == 1 ) {
                    mapper = QueryEngine.getQueryService().getHealthConceptMapperForQuery(request);
                } else if( app == 2 ) {
                    mapper = QueryEngine.getQueryService().getHealthConceptMapperForIndexing(request);
                }
            } catch( Exception e ) {
            } finally {
                activeThreads.decrementAndGet();
            }
        }
    }

    /**
     * Maps a whole text file in one call, prints each occurrence with its positive and negative
     * term matches, and writes the results next to the input, so "notes.txt" gives
     * "notes.txt.out". The output starts with the text's character count and the mapping time in
     * ms, then one line per term-concept group.
     */
    private void testTextConceptMapperFile( String file ) {
        try {
            File in = new File( file );
            if( !in.exists() ) return;
            LOGGER.debug( "test mapping text in " + file );
            String text = TextConceptMapper.readText( new File( file ));
            long start = System.currentTimeMillis();
            // Only this call is timed; printing and file writing come after the end time is taken.
            List<TextTermConcepts> termCons = QueryEngine.getQueryService().getTermConceptsForText( text );
            long end = System.currentTimeMillis();
            long span = end-start;
            for( TextTermConcepts ttc : termCons ) {
                showTOPosNeg( text, ttc.getTermOccurrences() );
            }
            // write mapping test results
            File out = new File( file + ".out" );
            LOGGER.debug( "write test results in " + out.getCanonicalPath() );
            FileWriter fw = new FileWriter( out );
            fw.write( "text=" + text.length() + ", time=" + span + "\n" );
            for( TextTermConcepts term : termCons ) {
                fw.write( term + "\n" );
                LOGGER.debug( term.toString() );
            }
            fw.close();
        } catch( Exception e ) {
            // Only the exception's text is logged, without the stack trace.
            LOGGER.error( "error in testing text concept mapping; " + e );
        }
    }
    /**
     * stress test - read all queries and parse repeatedly to test for leaks
     */
    private static void stressTestQueryParsing( String f, int cycles ) {
        // A null path falls back to the configured test directory and query file.
        File file = null;
        if( f == null ) {
            Config config = Config.getConfig( "qe" );
            String dir = config.getValue( "test_dir" );
            String queryfile = config.getValue( "query_test_file" );
            file = new File( dir, queryfile );
        } else file = new File( f );
        List<String> queries = com.selrilin.query.Utils.readTextAsStringList( file );
        // Each cycle maps every query, sums the mapped term counts and logs free heap in thousands
        // of bytes, so 52,000,000 free bytes shows as 52000; free memory that keeps falling across
        // cycles with the same totals points to retained objects.
        for( int i=0; i<cycles; i++ ) {
            long start = System.currentTimeMillis();
            int total = 0;
            for( String q : queries ) {
                try {
                    HealthConceptMapper map = QueryEngine.getQueryService().getHealthConceptMapperForQuery( q );
                    total += map.getMappedTermCount();
                } catch( Exception e ) {
                    LOGGER.error( e );
                }

            }
            long span = System.currentTimeMillis() - start;
            LOGGER.info( "cycle=" + i + " queries=" + queries.size() + " concepts=" + total + " time(ms)=" + span + " memory(k)=" + (Runtime.getRuntime().freeMemory()/1000) );
        }
    }

}
