/*
 * Finds sentences in a corpus that contain any of a set of terms and writes each hit to an output
 * file. Terms come from a single string or a term file, and directories from a single directory or
 * a corpus file listing one per line. createPatterns turns each term into a regex after the same
 * analyzer normalization that containTerm applies to sentences. findContext walks each directory,
 * splits every file into paragraphs by file type and then into sentences, and writes out the
 * sentences that match. Both constructors fill terms before building patterns, which containTerm
 * needs.
 */
package com.selrilin.query.textmining;

import com.selrilin.query.TextConceptMapper;
import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.ConceptAnalyzer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * find Context sentence(s) given term in an article
 * 
 */

public class TermContext
{

    private static final Logger LOGGER = Logger.getLogger(TermContext.class);
    /**
     * With the file-based constructor these entries are already normalized by loadTerms, and
     * createPatterns then normalizes them once more.
     */
    private Set<String> terms = new HashSet<String>();
    private List<Pattern> termPatterns = new ArrayList<Pattern>();
    private List<File> docDirs = new ArrayList<File>();
    private File outfile;
    /**
     * The same analyzer normalizes both terms and sentences, so patterns and text are compared in
     * one normalized form; its words keep their order (no alpha sort), so a term of several words
     * matches only those words in that order.
     */
    private ConceptAnalyzer analyzer = AnalyzerHelper.createLinkerConceptAnalyzer();
    {
        analyzer.enableAlphaSort(false);
    }
    private SentenceSplitter senSplitter = new SentenceSplitter();
    private ParagraphSplitter paraSplitter = new ParagraphSplitter();

    public TermContext(String term, File doc_dir, File out_file)
    {
        terms.add(term);
        // Must follow filling terms, because createPatterns reads only the terms present when it
        // runs.
        createPatterns();
        docDirs.add(doc_dir);
        outfile = out_file;
    }

    public TermContext(String termfile, String corpusfile, String out_file)
    {
        terms = loadTerms(termfile);
        createPatterns();
        docDirs = loadDocDirs(corpusfile);
        outfile = new File(out_file);
    }

    /**
     * Each pattern needs the normalized term to be bounded by whitespace or a string end on both
     * sides, and it ignores case. A term whose normalizing or compiling throws is skipped and gets
     * no pattern. termPatterns is never cleared, so a second call appends a duplicate set.
     */
    public void createPatterns()
    {
        for (String term : terms)
        {
            try
            {
                String norm = analyzer.normalizeString(analyzer.prefilter(term));
                // Example: a normalized term "heart attack" matches in "had a heart attack today"
                // but not in "heart attacks", since "s" is neither whitespace nor the end of the
                // string.
                Pattern p = Pattern.compile("(\\s+|^)" + norm + "(\\s+|$)", Pattern.CASE_INSENSITIVE);
                termPatterns.add(p);
            } catch (Exception e)
            {
            }
        }
    }

    public void findTermSentencesInDir(File doc_dir, BufferedWriter fw)
    {
        try
        {
            if (doc_dir.isDirectory())
            {
                File[] files = doc_dir.listFiles();
                for (File f : files)
                {
                    String text = TextConceptMapper.readText(f);
                    // Type code passed to ParagraphSplitter: 1 by default, 2 for a name ending in
                    // ".xml", 3 for the html/htm endings tested below.
                    int textType = 1;
                    String name = f.getName();
                    if (name.endsWith(".xml"))
                    {
                        textType = 2;
                    } else if (name.endsWith(".html") || name.endsWith("htm"))
                    {
                        textType = 3;
                    }

                    List<String> paras = paraSplitter.splitTextToParagraphs(text, textType);
                    for (int p = 0; p < paras.size(); p++)
                    {
                        String para = paras.get(p);
                        List<String> sens = senSplitter.splitParagraphToSentences(para);
                        for (int s = 0; s < sens.size(); s++)
                        {
                            String sen = sens.get(s);
                            // Empty strings are skipped, so they never reach the analyzer.
                            if (sen.length() > 0)
                            {
                                if (containTerm(sen))
                                {
                                    // One output line per hit: the unnormalized sentence, a tab,
                                    // then the bare file name without its directory.
                                    fw.write(sen + "\t" + name + "\n");
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e)
        {
            // Any exception, even one from a single file, ends the scan of this whole directory,
            // and its remaining files are not read.
            LOGGER.error(e, e);
        }
    }

    /**
     * Normalizes the sentence the same way the terms were, then returns true on the first pattern
     * that finds a match. Any exception during normalizing makes the result false.
     */
    public boolean containTerm(String string)
    {
        try
        {
            String norm = analyzer.normalizeString(analyzer.prefilter(string));
            for (Pattern p : termPatterns)
            {
                Matcher m = p.matcher(norm);
                if (m.find())
                {
                    return true;
                }
            }
        } catch (Exception e)
        {
        }
        return false;
    }

    public void findContext()
    {
        try
        {
            // FileWriter replaces any existing content of the output file, and every directory
            // writes through this one writer.
            BufferedWriter fw = new BufferedWriter(new FileWriter(outfile));
            long start = System.currentTimeMillis();
            for (File dir : docDirs)
            {
                if (dir.isDirectory())
                {
                    findTermSentencesInDir(dir, fw);
                }
            }
            long span = System.currentTimeMillis() - start;
            // The memory figure is the JVM's free heap divided by 1,000,000, not the amount used.
            LOGGER.info("dirs=" + docDirs.size() + " time(ms)=" + span + " memory(mb)=" + (Runtime.getRuntime().freeMemory() / 1000000));
            fw.close();
        } catch (Exception e)
        {
            LOGGER.error("error in finding context;" + e, e);
        }
    }

    /**
     * Blank lines and lines starting with "#" are skipped, and duplicates collapse in the set. On
     * a read error the terms gathered so far are still returned.
     */
    private Set<String> loadTerms(String f)
    {
        Set<String> set = new HashSet<String>();
        try
        {
            File file = new File(f);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (!line.equals("") && !line.startsWith("#"))
                {
                    set.add(analyzer.normalizeString(analyzer.prefilter(line)));
                }
            }
            reader.close();
            LOGGER.info("loaded terms for context analysis from " + file + ", count=" + set.size());
        } catch (Exception e)
        {
            LOGGER.error("error in loading terms from " + f, e);
        }
        return set;
    }

    /**
     * Paths are not checked here; findContext silently skips any entry that is not a directory.
     */
    private List<File> loadDocDirs(String f)
    {
        List<File> list = new ArrayList<File>();
        try
        {
            File file = new File(f);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (!line.equals("") && !line.startsWith("#"))
                {
                    list.add(new File(line));
                }
            }
            reader.close();
            LOGGER.info("loaded directories in corpus from " + file + ", count=" + list.size());
        } catch (Exception e)
        {
            LOGGER.error("error in loading directories from " + f, e);
        }
        return list;
    }

    public static void main(String[] args)
    {
        String usage = "usage: TermContext -tf term-file -corpus file \n-tf       term text file \n-corpus   corpus file \n";
        try
        {
            String tfile = null;
            String cfile = null;
            // Each flag consumes the following argument as its value.
            for (int i = 0; i < args.length; i++)
            {
                if (args[i].equals("-tf"))
                {
                    ++i;
                    tfile = args[i];
                } else if (args[i].equals("-corpus"))
                {
                    ++i;
                    cfile = args[i];
                }
            }
            if (tfile == null || cfile == null)
            {
                System.err.println(usage);
                System.exit(1);
            }

        } catch (Exception e)
        {
            LOGGER.error(e, e);
            System.exit(1);
        }

        System.exit(0);
    }

}
