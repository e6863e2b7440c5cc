/*
 * Walks a configured corpus of XML files, normalizes every whitespace-separated token with a
 * concept analyzer, and keeps each token whose normalized form is a known synonym in
 * SynonymConceptMap. findTermsInCorpus drives the run: it queues the configured subdirectories,
 * walks them breadth-first, and hands each XML file to findTermsInFile, which fills the shared
 * stemMap from normalized form to the raw tokens seen. outputTerms then writes each normalized
 * form with its concept ids and raw spellings to stem-terms.txt under the term directory. The
 * constructor has to run first, since it resolves both directories and creates the analyzer.
 */
package com.selrilin.txn.term;

import com.selrilin.query.QueryEngine;
import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TermFinder
{
    private static final Logger LOGGER = Logger.getLogger(TermFinder.class);
    
    /**
     * Splits a line on runs of whitespace, so tokens keep any punctuation or markup attached to
     * them.
     */
    private static Pattern PTN_SPACE = Pattern.compile("\\s+");
    
    private File corpusDir;
    private File termDir;
    
    ConceptAnalyzer analyzer;
    
    /**
     * Normalized synonym to the set of raw tokens that produced it; a set, so a repeated spelling
     * is kept once. Replaced at the start of each findTermsInCorpus run.
     */
    private Map<String, Set<String>> stemMap = new HashMap<String, Set<String>>();
    
    public TermFinder()
    {
        String corpus_dir = Config.getConfig("qe-txn").getValue("txn.rel.colo.corpus.dir");
        corpusDir = new File(corpus_dir);
        
        String outdir = Config.getConfig("qe-txn").getValue("txn.term.dir");
        termDir = new File(outdir);
        if(!termDir.exists())
        {
            // mkdir creates only the last path element, so the parent of the configured term
            // directory must already exist.
            termDir.mkdir();
        }
        
        analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
    }
    
    public void findTermsInCorpus()
    {
        // A fresh map means a second call doesn't mix in terms from an earlier run.
        stemMap = new HashMap<String, Set<String>>();
        
        try
        {
            LinkedList<File> dir_list = new LinkedList<File>();
            String corpus_subdirs = Config.getConfig("qe-txn").getValue("txn.rel.colo.corpus.subdirs");
            // The setting is a whitespace-separated list of names under the corpus directory;
            // names that don't exist are skipped without a message.
            String[] subdirs = corpus_subdirs.split("\\s+");
            for(String subdir:subdirs)
            {
                File dir=new File(corpusDir, subdir.trim());
                if(dir.exists())
                    dir_list.add(dir);
            }
            
            // Breadth-first walk: subdirectories found below are appended to the same queue, so
            // nested folders at any depth are visited.
            while(!dir_list.isEmpty())
            {
                // A failure in one directory is logged and the walk goes on with the next queued
                // one.
                try
                {
                    File dir = dir_list.poll();
                    LOGGER.debug(dir.getAbsolutePath());
                    if (!dir.isDirectory())
                        continue;

                    File[] files = dir.listFiles();

                    for (File file : files)
                    {
                        // The test is only that the name ends in "xml", so both "notes.xml" and
                        // "dataxml" qualify.
                        if (file.isFile() && file.getName().endsWith("xml"))
                        {
                            findTermsInFile(file, stemMap);
                        }
                        else if(file.isDirectory())
                        {
                            dir_list.add(file);
                        }
                    }
                }
                catch(Exception e)
                {
                    LOGGER.error(e, e);
                }
            }
            // Runs once, after every queued directory has been read.
            outputTerms(stemMap);
        }
        catch(Exception e)
        {
            LOGGER.error(e,e);
        }
    }
    
    /**
     * Adds to map, keyed by normalized form, each raw token whose normalized form is non-empty and
     * a known synonym. Tokens are whole whitespace-separated pieces of a line, so different raw
     * spellings that normalize alike share one set. An error is logged and leaves the entries
     * added so far in place.
     */
    private void findTermsInFile(File file, Map<String, Set<String>> map)
    {
        try
        {
            LOGGER.debug("reading "+file.getCanonicalPath());
            BufferedReader reader = new BufferedReader(new FileReader(file));
            
            SynonymConceptMap conmap=SynonymConceptMap.getInstance();
            
            String line;
            while ((line = reader.readLine()) != null)
            {
                String[] tokens = PTN_SPACE.split(line);
                for (int i = 0; i < tokens.length; ++i)
                {
                    String norm = analyzer.normalizeString(tokens[i]);
                    if (norm.length() > 0 && conmap.hasNormalizedSynonym(norm))
                    {
                        if (map.containsKey(norm))
                        {
                            map.get(norm).add(tokens[i]);
                        }
                        else
                        {
                            Set<String> set = new HashSet<String>();
                            set.add(tokens[i]);
                            map.put(norm, set);
                        }
                    }
                }
            }
            reader.close();
        }
        catch(Exception e)
        {
            LOGGER.error(e,e);
        }
    }
    
    /**
     * Writes stem-terms.txt, replacing any earlier file: for each normalized form, one line of
     * norm, concept id and concept, tab-separated, per concept mapped to it, then one line of norm
     * and raw token per spelling. Keys come out in HashMap order, and each key with its words is
     * also printed to standard output.
     */
    private void outputTerms(Map<String, Set<String>> map)
    {
        File file=new File(termDir, "stem-terms.txt");
        int word_count=0;
        
        try
        {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            for(String norm:map.keySet())
            {
                List<String> con_ids=SynonymConceptMap.getInstance().getConceptsForNormalizedSynonym(norm);
                for(String con_id:con_ids)
                {
                    HealthConcept con=QueryEngine.getQueryService().getHealthConcept(con_id);
                    writer.write(norm+"\t"+con_id+"\t"+con+"\n");
                }
                
                Set<String> words = map.get(norm);
                System.out.println(norm + "\t" + words);
                for (String word : words)
                {
                    writer.write(norm+"\t"+word+"\n");
                }
                ++word_count;
            }
            writer.close();
        }
        catch(Exception e)
        {
            LOGGER.error(e,e);
        }
        
        // Logged even when writing failed, since the catch above doesn't return.
        LOGGER.info("norm-term="+map.size()+" words="+word_count);
    }
    
    public static void main(String[] args)
    {
        // Gets the query service up front; outputTerms looks up concepts through the same call.
        QueryEngine.getQueryService();
        
        TermFinder finder=new TermFinder();
        finder.findTermsInCorpus();
    }
}
