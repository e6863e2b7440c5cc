/*
 * Collects adjective qualifiers used with nouns in sentences that mention a disease. findInCorpus
 * walks the configured corpus subdirectories breadth-first and passes each file whose name ends in
 * xml to findInFile. findInFile splits the file into sentences and keeps those in which the query
 * service finds a disease concept. findQualiferInSentenceByPOS tags each kept sentence and, for
 * each feature holding both an adjective and a noun, records the adjective with its normalized
 * phrase. One map shared across all files means each adjective and phrase pair counts once per
 * corpus run. Each new pair whose phrase maps to a health concept is written as a tab-separated
 * line to qualifier-contexts.txt.
 */
package com.selrilin.txn.rel;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.TextConceptMapper;
import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.textmining.ParagraphSplitter;
import com.selrilin.query.textmining.PosTagger;
import com.selrilin.query.textmining.SenFeature;
import com.selrilin.query.textmining.SenToken;
import com.selrilin.query.textmining.SentenceSplitter;
import com.selrilin.query.textmining.TaggedSentence;
import com.selrilin.util.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * find adjective qualifiers of noun phrases in sentences mentioning disease concepts in text collection
 * 
 *
 */
public class QualifierFinder {
    
	private static final Logger LOGGER = Logger.getLogger(QualifierFinder.class);
	private File corpusDir;   // directory containing each collection
	private File outDir;
	
	private ParagraphSplitter paraSplitter;
    private SentenceSplitter senSplitter;
    private PosTagger tagger;
    private ConceptAnalyzer analyzer;
	
    public QualifierFinder() {
        String corpus_dir  = Config.getConfig("qe-txn").getValue("txn.rel.corpus.dir");
        corpusDir = new File(corpus_dir);
        // mkdir creates only the last directory level, so the parent of txn.rel.qualifier.dir must
        // already exist.
        outDir = new File(Config.getConfig("qe-txn").getValue("txn.rel.qualifier.dir"));
        if (!outDir.exists()) {
        	outDir.mkdir();
        }
        senSplitter = new SentenceSplitter();
        paraSplitter = new ParagraphSplitter();
        tagger = PosTagger.get();
        analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
    }
    
    
    
    public void findInCorpus() {
    	try {
            LinkedList<File> dir_list = new LinkedList<File>();
            String corpus_subdirs = Config.getConfig("qe-txn").getValue("txn.rel.corpus.subdirs");
            // Subdirectory names are separated by whitespace, and names that do not exist under
            // the corpus directory are left out without notice.
            String[] subdirs = corpus_subdirs.split("\\s+");
            for (String subdir : subdirs) {
                File dir = new File(corpusDir, subdir.trim());
                if (dir.exists()) {
                    dir_list.add(dir);
                }
            }
			
			// map of adjective to its normalized phrases
			Map<String, Set<String>> map = new HashMap<String, Set<String>>();
			File outfile = new File(outDir, "qualifier-contexts.txt");
            BufferedWriter writer = new BufferedWriter(new FileWriter(outfile));
            int count = 0;
			// Directories found while listing are appended to the queue, so nested directories are
			// searched level by level to any depth.
			while (!dir_list.isEmpty()) {
				try {
					File dir = (File)dir_list.poll();
					if (!dir.isDirectory()) {
						continue;
					}
					File[] files = dir.listFiles();
					for (File file : files) {
						// The suffix test has no dot, so any file name ending in xml is processed.
						// An error in one directory is logged, and the rest of the queue still
						// runs.
						if (file.isFile() && file.getName().endsWith("xml")) {
							count++;
							LOGGER.debug(count + " " + dir.getAbsolutePath());
							findInFile(file, map, writer);
						} else if (file.isDirectory()) {
							dir_list.add(file);
						}
					}
				} catch (Exception e) {
					LOGGER.error(e, e);
				}
			}
            writer.close();
    		
    	} catch (Exception e) {
    		LOGGER.error(e, e);
    	}
    }
    
    public void findInFile(File f, Map<String, Set<String>> map, BufferedWriter writer) {
    	String text = TextConceptMapper.readText(f);
		int textType = 1;
		String name = f.getName();
		// Names ending in .xml get type 2, names ending in .html or htm get type 3, and the rest
		// get type 1, so a name ending in xml without the dot is read as type 1.
		if (name.endsWith(".xml")) {
			textType = 2;
		} else if (name.endsWith(".html") || name.endsWith("htm")) {
			textType = 3;
		}
		
		try {
            int new_count = 0;
            long start = System.currentTimeMillis();  //measure time
            List<String> paras = paraSplitter.splitTextToParagraphs(text, textType);
            for (int p = 0; p < paras.size(); p++) {
                String para = paras.get(p);
                List<String> sens = senSplitter.splitParagraphToSentencesNormalized(para);
                for (int s = 0; s < sens.size(); s++) {
                    String sen = sens.get(s);
                    if (sen.length() == 0) {
                        continue;
                    }
                    // A new mapper is requested for every sentence, and only sentences where it
                    // reports a disease concept go on to tagging.
                    HealthConceptMapper mapper = QueryEngine.getQueryService().getHealthConceptMapperForQuery(sen);
                    if (mapper.hasDiseaseConcept()) {
                        System.out.println("SEN: " + sen);
                        new_count += findQualiferInSentenceByPOS(sen, map, writer);
                    }
                }
            }
            
            if (LOGGER.isDebugEnabled()) {
                long span = System.currentTimeMillis() - start;
                LOGGER.debug("find qualifiers in text: length=" + text.length() + " qualifiers=" + new_count + " time(ms)=" + span);
            }
		} catch (Exception e) {
		    LOGGER.error("error in finding qualifier in text; " + e, e);
		}
    }
    
    public int findQualiferInSentenceByPOS(String sen, Map<String, Set<String>> map, BufferedWriter writer) throws Exception {
    	int count = 0;
    	TaggedSentence ts = tagger.tagSentence(sen);
    	if (ts.isTagged()) {
    		List<SenFeature> features = ts.getFeatures();
    		for (SenFeature fea : features) {
                List<SenToken> tokens = fea.getTokens();
                StringBuffer phrase = new StringBuffer();
                // jj keeps the last adjective in the feature, and phrase holds every token
                // followed by a space. For tokens severe/JJ chronic/JJ pain/NN, jj is chronic, nn
                // is true and phrase is "severe chronic pain ".
                String jj = null;
                boolean nn = false;
                for (SenToken token : tokens) {
                    phrase.append(token.getToken() + " ");
                    String tag = token.getTag();
                    if (tag.startsWith("NN")) {
                        nn = true;
                    } else if (tag.startsWith("JJ")) {
                        jj = token.getToken();
                    }
                }
                
                // get adjective/noun phrase
                if ((jj != null) && nn) {
		            String jj_norm = jj.trim().toLowerCase();
		            String phr = phrase.toString();
                    String phr_norm = analyzer.normalizeString(phr);
                    // The key is the trimmed lowercase adjective, and its set holds normalized
                    // phrases, so variants of a pair seen before are skipped. A new pair stays
                    // recorded even when its phrase maps to no concept, so it is never looked up
                    // again.
                    Set<String> set = map.get(jj_norm);
                    boolean isnew = false;
                    if (set == null) {
                    	set = new HashSet<String>();
                    	set.add(phr_norm);
                    	map.put(jj_norm, set);
                    	isnew = true;
                    } else if (!set.contains(phr_norm)){
                    	set.add(phr_norm);
                    	isnew = true;
                    }
                    if (isnew) {
	                    // look up the concept
				        HealthConceptMapper mapper = QueryEngine.getQueryService().getHealthConceptMapperForQuery(phr);
				        if (mapper.hasHealthConcept()) {
				            String line = jj + "\t" + phr + "\t" + mapper.getMaxHealthConcept();
				            System.out.println(line);
				            writer.write(line + "\n");
				            count++;
				        }
                    }
                }
            }
    	}
    	return count;
    }
    
    
    public static void main(String[] args) {
    	QueryEngine.getQueryService();
    	QualifierFinder finder = new QualifierFinder();
    	finder.findInCorpus();
    }
}
