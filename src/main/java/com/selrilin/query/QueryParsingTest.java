/*
 * Drives the query service with files of queries: a single pass, repeated cycles, and several
 * daemon threads with a watchdog that stops waiting once no cycle has started for 30 seconds. Two
 * further routines map each query and write results next to the input file: one flags queries
 * whose concepts carry selected semantic type codes, the other adds query frequencies into
 * per-class totals with percentages. The running-thread count and the time of the last cycle start
 * are shared between worker threads and the waiting caller, guarded by this instance's monitor.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTRelation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Test application for QueryParsing.
 * 
 */
public class QueryParsingTest {
    private static final Logger LOGGER = Logger.getLogger( QueryParsingTest.class );
    /**
     * Changed only inside synchronized blocks on this instance by ParseThreadInternal.
     */
    private int activeThreads = 0;
    /**
     * Set when any worker begins a cycle; the watchdog in stressTestMapTextFileThreaded measures
     * time since this moment.
     */
    private long lastRequestStart = 0; // ms
    public QueryParsingTest() {
        // force QueryService load
        QueryEngine.getQueryService();
    }
    public void testHealthConceptMapperFile( String f ) {
        List<String> queries = com.selrilin.query.Utils.readTextAsStringList( new File( f ));
        testHealthConceptMapper( queries );
    }
    /**
     * Returns the sum of mapped term counts over all queries, which gives repeated runs a number
     * to compare. A query that throws is logged and adds nothing, so one bad line does not stop
     * the pass. Worker threads call this at the same time on the same list, which is only read
     * here.
     */
    public long testHealthConceptMapper( List<String> queries ) {
        long total = 0;
        try {
            for( int i=0; i<queries.size(); i++ ) {
                String q = queries.get( i );
                try {
                    long start = System.currentTimeMillis();
                    HealthConceptMapper map = QueryEngine.getQueryService().getHealthConceptMapperForQuery( q );
                    long time = System.currentTimeMillis() - start;
                    total += map.getMappedTermCount();
                    // The debug check avoids building the log string when debug output is off.
                    if( LOGGER.isDebugEnabled() ) LOGGER.debug( "time(ms)=" + time + " " + map );
                } catch( Exception e ) {
                    LOGGER.error( e );
                }
            }
        } catch( Exception e ) {
            LOGGER.error( e, e );
        }
        return total;
    }
    public void stressTestHealthConceptMapperFile( String f, int cycles ) {
        List<String> queries = com.selrilin.query.Utils.readTextAsStringList( new File( f ));
        for( int i=0; i<cycles; i++ ) {
            long start = System.currentTimeMillis();
            long result = testHealthConceptMapper( queries );
            long span = System.currentTimeMillis() - start;
            LOGGER.info( "cycle=" + i + " time(ms)=" + span + ", result=" + result );
        }
    }
    /**
     * Starts one named daemon thread per requested thread, each mapping all queries cycles times,
     * and polls every two seconds. It returns early with a warning when more than 30000 ms pass
     * without any thread starting a cycle; the daemon flag keeps such threads from holding the JVM
     * open.
     */
    public void stressTestMapTextFileThreaded( String file, int cycles, int threads ) {
        List<String> queries = com.selrilin.query.Utils.readTextAsStringList( new File( file ));
        long start = System.currentTimeMillis();
        for( int i=0; i<threads; i++ ) {
            String name = String.valueOf( i );
            ParseThreadInternal pt = new ParseThreadInternal( name, queries, cycles );
            pt.start();
        }
        do {
            try {
                Thread.sleep( 2000 );
            } catch( InterruptedException e ) {}
            synchronized( this ) {
                if( System.currentTimeMillis() - lastRequestStart > 30000 ) {
                    LOGGER.warn( "aborting hung threads: " + activeThreads );
                    return;
                }
            }
        } while( activeThreads > 0 );
        long span = System.currentTimeMillis() - start;
        LOGGER.debug( "threads=" + threads + " cycles=" + cycles + " total time(ms)=" + span );
    }
    private class ParseThreadInternal extends Thread {
        private String name;
        private List<String> queries;
        private int cycles;
        public ParseThreadInternal( String name, List<String> queries, int cycles) {
            this.name = name;
            this.queries = queries;
            this.cycles = cycles;
            this.setDaemon( true );
            this.setName( name );
        }
        public void run() {
            try {
                // The counter is raised inside the thread, not by the starter, so the waiting loop
                // sees only threads that have actually begun.
                synchronized( QueryParsingTest.this ) {
                    activeThreads++;
                }
                for( int i=0; i<cycles; i++ ) {
                    synchronized( QueryParsingTest.this ) {
                        lastRequestStart = System.currentTimeMillis();
                    }
                    long start = System.currentTimeMillis();
                    long result = testHealthConceptMapper( queries );
                    long span = System.currentTimeMillis() - start;
                    LOGGER.info( "cycle=" + i + " time(ms)=" + span + ", result=" + result );
                    // The one-second pause between cycles spreads out the load from all threads.
                    Thread.sleep( 1000 );
                }
            } catch( Throwable e ) {
                LOGGER.error( "parse error; " + e );
            } finally {
                // Decremented in finally so a thread that fails still counts as finished.
                synchronized( QueryParsingTest.this ) {
                    activeThreads--;
                }
            }
        }
    }
    
    /* DETERMINE CATEGORY OF PROCEDURE AND QUERY */
    
    private String[] selStys = {"T061","T059","T058","T060","T063"};
    /**
     * Writes "<input>.procedure" with one line per query: the query, a tab, true or false, and for
     * each mapped concept "query|imuid|name|codes|class" followed by a tab. The flag is true when
     * any code of any mapped concept is in selStys, so one matching concept is enough. A line that
     * fails to map is skipped after its stack trace is printed.
     */
    public void determineQueryClass( String f ) {
        try {
            // A set makes each code check a lookup rather than an array scan.
            Set<String> stys = new java.util.HashSet<String>( Arrays.asList( selStys ));
            File in = new File( f );
            File out = new File( in.getCanonicalPath() + ".procedure" );
            System.out.println( "map queries in " + f );
            System.out.println( "write results to " + out.getCanonicalPath() );
            FileWriter fw = new FileWriter( out );
            BufferedReader reader = new BufferedReader( new FileReader( in ));
            String line;
            QueryService serv = QueryEngine.getQueryService();
            while(( line=reader.readLine() ) != null ) {
                try {
                    line = line.trim();
                    if( line.startsWith( "#" ) || line.length() == 0 ) continue;
                    HealthConceptMapper map = serv.getHealthConceptMapperForQuery( line );
                    List<MappedHealthConcept> cons = map.getMappedHealthConcepts();
                    StringBuffer sb = new StringBuffer();
                    boolean procedure = false;
                    for( MappedHealthConcept con : cons ) {
                        sb.append( con.getQuery()+"|"+con.getImuid() + "|" + con.getName() + "|" + con.getSemanticTypeCodes() + "|" + con.getClassName() + "\t" );
                        List<String> codes = con.getSemanticTypeCodes();
                        for( String code : codes ) {
                            if( stys.contains( code )) procedure = true;
                        }
                    }
                    line = line + "\t" + procedure + "\t" + sb.toString();
                    fw.write( line + "\n" );
                } catch( Exception e ) {e.printStackTrace();}
            }
            reader.close();
            fw.close();
        } catch( Exception e ) {e.printStackTrace();}
    }
    /**
     * Expects lines of a query and a frequency separated by one or more tabs. Each mapped concept
     * adds the query's frequency to its class bucket, so "flu<TAB>40" mapping to one concept of
     * class 2 adds 40 to classDist[2], and two concepts of the same class add 80. A line with no
     * frequency, a non-numeric one or a class id outside CLASS_NAMES throws and is skipped,
     * although any concepts already counted for it keep their share.
     */
    public void determineQueryClassDistribution( String f ) {
        try {
            File in = new File( f );
            File out = new File( in.getCanonicalPath() + ".dist" );
            System.out.println( "map queries in " + f );
            System.out.println( "write results to " + out.getCanonicalPath() );
            FileWriter fw = new FileWriter( out );
            BufferedReader reader = new BufferedReader( new FileReader( in ));
            String line;
            QueryService serv = QueryEngine.getQueryService();
            int n = 1;
            long freq = 0;
            long total = 0;
            // One bucket per class name, indexed by the class id the mapped concept reports.
            int[] classDist = new int[CTRelation.CLASS_NAMES.length];
            while(( line=reader.readLine() ) != null ) {
                try {
                    line = line.trim();
                    if( line.startsWith( "#" ) || line.length() == 0 ) continue;
                    ++n;
                    String[] tokens = line.split( "\\t+" );
                    freq = Integer.parseInt( tokens[1] );
                    total += freq;
                    String q  = tokens[0];
                    HealthConceptMapper map = serv.getHealthConceptMapperForQuery( q );
                    List<MappedHealthConcept> cons = map.getMappedHealthConcepts();
                    StringBuffer sb = new StringBuffer();
                    for( MappedHealthConcept con : cons ) {
                        sb.append( con.getClassName()+"\t" );
                        int classId = con.getClassId();
                        classDist[classId] += freq;
                    }
                    System.out.println( line + "\t" + sb.toString() );
                    fw.write( line + "\t" + sb.toString() + "\n" );
                } catch( Exception e ) {e.printStackTrace();}
            }
            fw.write( "\ntotal query frequency=" + total );
            fw.write( "\nConcept Class\tcount\tpercent\n" );
            for( int i=0; i<classDist.length; i++ ) {
                // The percent is the bucket over all summed frequencies, so 30 of 120 gives 25.0;
                // when total is zero the double division gives NaN for empty buckets and Infinity
                // for non-empty ones.
                double pcnt = (classDist[i] * 100.0) / total;
                fw.write( CTRelation.CLASS_NAMES[i] + "\t" + classDist[i] + "\t" + pcnt + "\n" );
            }
            reader.close();
            fw.close();
        } catch( Exception e ) {e.printStackTrace();}
    }
    
    /**
     * Compares the top concept for "common cold" with each concept for "cold" and prints both
     * imuids and whether they are equal; if "common cold" maps to nothing, the null concept throws
     * and the empty catch hides it.
     */
    public void checkHealthConcept() {
        try {
            HealthConceptMapper map1 = QueryEngine.getQueryService().getHealthConceptMapperForQuery( "common cold" );
            HealthConceptMapper map2 = QueryEngine.getQueryService().getHealthConceptMapperForQuery( "cold" );
            MappedHealthConcept con1 = map1.getMaxHealthConcept();
            List<MappedHealthConcept> con2_list = map2.getMappedHealthConcepts();
            for( MappedHealthConcept con2 : con2_list ) {
                System.out.println( con1.getImuid() + "=" + con2.getImuid() +
                        " " + con1.equals( con2 ));
            }
            
        } catch( Exception e ) {}
    }
    
    /**
     * Without -f it prints usage and exits with 1; otherwise it runs checkHealthConcept and then a
     * single mapping pass over the file. "-o" is read but the output directory is not passed on.
     */
    public static void main( String[] args ) {
        String usage = "usage: QueryParsingTest -f text-file -o out-directory\n" +
        "-f   input text file \n" +
        "-o   output directory \n";
        try {
            String file = null;
            String outdir = null;
            for( int i=0; i<args.length; i++ ) {
                if( args[i].equals( "-f" ))
                    file = args[++i];
                else if( args[i].equals( "-o" ))
                    outdir = args[++i];
            }
            if( file == null ) {
                System.err.println( usage );
                System.exit(1);
            } else {
                QueryParsingTest test = new QueryParsingTest();
                test.checkHealthConcept();
                test.testHealthConceptMapperFile( file );
            }
        } catch( Exception e ) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}
