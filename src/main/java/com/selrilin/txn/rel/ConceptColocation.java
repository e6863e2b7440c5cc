/*
 * Counts co-locations between two concept sets in one text file. coloConceptsFile reads the file,
 * and mapConcepts splits it into paragraphs and sentences and maps phrases from each sentence to
 * taxonomy concepts. coloConcepts then slides a three-sentence window over the flat sentence list.
 * For each concept in the middle sentence that the first ConSelector accepts, every other concept
 * accepted by the second ConSelector in the same, preceding or next sentence is recorded in the
 * ColoMap. When a writer is given, each pair is also written with the window text as context.
 */
package com.selrilin.txn.rel;

import com.selrilin.query.QueryConcept;
import com.selrilin.query.TextConceptMapper;
import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.query.mapping.IndexerQueryDecomposer;
import com.selrilin.query.mapping.MappedTerm;
import com.selrilin.query.mapping.QueryDecomposer;
import com.selrilin.query.textmining.ParagraphSplitter;
import com.selrilin.query.textmining.PhraseRecognizer;
import com.selrilin.query.textmining.SentenceSplitter;
import com.selrilin.util.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * compute concept co-location between two sets of concepts in text collection
 * 
 *
 */
public class ConceptColocation {
    
	private static final Logger LOGGER = Logger.getLogger(ConceptColocation.class);
    	

    /**
     * selector1 filters the first concept of each pair and selector2 the second, so swapping them
     * records pairs in the opposite order.
     */
    private ConSelector selector1;
    private ConSelector selector2;
    private ColoMap coloMap;
    
    private ParagraphSplitter paraSplitter;
    private SentenceSplitter senSplitter;
    private PhraseRecognizer phrRecognizer;
    /**
     * Passed to splitByPunctuationAndJunction as its unit limit; read from lcm_unit_token_max,
     * with 15 as the default.
     */
    private int unit_max = 15;
    private boolean phraseByPunc = true;    // phrase generation
    private boolean phraseByPos = false;
    /**
     * Used only when phraseByPos is set; init leaves it at 1 unless lcm_phrase_type is exactly
     * "verb".
     */
    private int phraseType = 1;    // 1: noun phrase, 2: verb phrase
    
    private ConceptAnalyzer analyzer;
    private QueryDecomposer decom;
    private boolean decomposing = true; // whether to enable query decomposition
    
    public ConceptColocation(ConSelector sel1, ConSelector sel2, ColoMap map) {
        this.selector1 = sel1;
        this.selector2 = sel2;
        this.coloMap = map;
        init();
    }
    
    private void init() {
	    Config config = Config.getConfig("qe");
	    unit_max = config.getValueAsInt("lcm_unit_token_max", 15);
	    phraseByPunc = config.getValueAsBoolean("lcm_phrase_by_punctuation", true);
	    phraseByPos = config.getValueAsBoolean("lcm_phase_by_POS", false);
	    String type_str = config.getValue("lcm_phrase_type");
	    if ("noun".equals(type_str)) {
	    	phraseType = 1;	
	    } else if ("verb".equals(type_str)) {
	    	phraseType = 2;
	    }
	    decomposing = config.getValueAsBoolean("lcm_decompose", true);
	    analyzer = AnalyzerHelper.createLinkerConceptAnalyzer();
	    LOGGER.info("text analyzer: " + analyzer.getParams());
	    senSplitter = new SentenceSplitter();
	    paraSplitter = new ParagraphSplitter();
	    phrRecognizer = new PhraseRecognizer(phraseByPos);
	    // The decomposer maps each phrase to concepts. Its token limit follows the analyzer's,
	    // while depth 5 and hop 1 are fixed here.
	    decom = new IndexerQueryDecomposer(analyzer, ConceptTaxon.getInstance(), SynonymConceptMap.getInstance());
	    decom.setMaxTokenCount(analyzer.getMaxTokenCount());
	    decom.setMaxDepth(5);
	    decom.setMaxHop(1);
	    decom.enableDecomposition(decomposing);    // enable phrase/word decomposition, default
    }
    
    public void coloConceptsFile(File f, BufferedWriter context_writer) {
    	String text = TextConceptMapper.readText(f);
		int textType = 1;
		String name = f.getName();
		// Names ending in .xml get type 2, names ending in .html or in htm (no dot needed) get
		// type 3, and all other names get type 1.
		if (name.endsWith(".xml")) {
			textType = 2;
		} else if (name.endsWith(".html") || name.endsWith("htm")) {
			textType = 3;
		}
		
		// INFO: if sentence level is involved, must store paragraph information?
		List<SenConMap> sen_con_list = this.mapConcepts(text, textType);
		if (context_writer == null) {
			coloConcepts(sen_con_list);
		} else {
			coloConcepts(sen_con_list, context_writer);
		}
    }
    
    /**
     * Pairs one sentence's text with the concepts found in it, keyed by concept id. As an inner
     * class, each instance is tied to its enclosing ConceptColocation.
     */
    class SenConMap {
    	private Map<String, CTNode> conmap;
    	private String sen;
    	public SenConMap(Map<String, CTNode> conmap, String sen) {
    		this.conmap = conmap;
    		this.sen = sen;
    	}
    	public String getSentence() {
            return this.sen;
        }
    	public Map<String, CTNode> getConceptMap() {
    		return this.conmap;
    	}
    	
    }
    
    public void coloConcepts(List<SenConMap> sen_con_list) {
    	Set<String> pre_sen = null;
    	Map<String, CTNode> cur_sen = null;
    	Set<String> nex_sen = null;
    	
        int size = sen_con_list.size();
        // The window does not stop at paragraph edges, because mapConcepts returns the sentences
        // of all paragraphs in one list. With sentences A, B, C: A is checked with no preceding
        // sentence and B as next, B with A and C, and C with B and no next sentence.
        for (int i = 0; i < size; i++) {
           	if ((i-1) < 0) {
           		pre_sen = null;
           	} else {
           		pre_sen = sen_con_list.get(i-1).conmap.keySet();   // preceding sentence
           	}
           	cur_sen = sen_con_list.get(i).conmap;   // current sentence
           	if ((i+1) < size) {
           		nex_sen = sen_con_list.get(i+1).conmap.keySet();   // next sentence
           	} else {
           		nex_sen = null;
           	}
           	
           	// check colocation
           	this.checkColocation(pre_sen, cur_sen, nex_sen, null, null);
        }
    }
    
    public void coloConcepts(List<SenConMap> sen_con_list, BufferedWriter context_writer) {
    	Set<String> pre_sen = null;
    	Map<String, CTNode> cur_sen = null;
    	Set<String> nex_sen = null;
    	StringBuffer context = null;
    	
        int size = sen_con_list.size();
        for (int i = 0; i < size; i++) {
        	// A new buffer for each sentence holds the context: previous sentence, ". ", current
        	// sentence, ". ", next sentence, with missing neighbours left out.
        	context = new StringBuffer();
           	if ((i-1) < 0) {
           		pre_sen = null;
           	} else {
           		pre_sen = sen_con_list.get(i-1).conmap.keySet();  
           		context.append(sen_con_list.get(i-1).sen+". ");
           	}
           	cur_sen = sen_con_list.get(i).conmap;    // current sentence
           	context.append(sen_con_list.get(i).sen+". ");
           	if ((i+1) < size) {
           		nex_sen = sen_con_list.get(i+1).conmap.keySet();  
           		context.append(sen_con_list.get(i+1).sen);
           	} else {
           		nex_sen = null;
           	}
           	
           	// check colocation
           	this.checkColocation(pre_sen, cur_sen, nex_sen, context.toString(), context_writer);
        	
        }        
    }

    
    /**
     * create colocation between every selected concept in first set and every selected concept in second set
     * found in the same, preceding or next sentence
     * 
     * @param pre_sen
     * @param cur_sen
     * @param nex_sen
     */
    private void checkColocation(Set<String> pre_sen, Map<String, CTNode> cur_sen, Set<String> nex_sen, String context, BufferedWriter context_writer) {
        // cur_sen must be non-null, while pre_sen and nex_sen may be null. A same-sentence pair
        // whose concepts both pass both selectors is recorded in both orders. Across neighbouring
        // sentences, the reverse order is recorded when the later sentence becomes current.
        for (CTNode node1 : cur_sen.values()) {
            if (this.selector1.isSelected(node1)) {
            	String id1 = node1.getConceptID();
            	// check colocation, same sentence
                this.addColocations(id1, cur_sen.keySet(), context, context_writer);
                // check colocation,preceding sentence
                this.addColocations(id1, pre_sen, context, context_writer);
                // check colocation, next sentence
                this.addColocations(id1, nex_sen, context, context_writer);
            }
        }    	
    }
    
    /**
     * Each id2 is looked up in the ConceptTaxon, not in the sentence map, and a concept is never
     * paired with itself. An exception, such as a failed write, is logged and ends the loop for
     * this set only, so the remaining ids in it are not recorded.
     */
    private void addColocations(String id1, Set<String> id2_set, String context, BufferedWriter context_writer) {
    	try {
    		if (id2_set != null) {
                for (String id2 : id2_set) {
                    // check also with its parent node?
                    if (!id2.equals(id1)) {
                        CTNode node2 = ConceptTaxon.getInstance().getConceptNode(id2);
                        if (this.selector2.isSelected(node2)) {
                            this.coloMap.addColocation(id1, id2);
                            if (context_writer != null) {
                            	context_writer.write(id1 + "\t" + id2 + "\t" + context + "\n");
                            }
                        }
                    }
                }	
            }
    	} catch (Exception e) {
    		LOGGER.error(e, e);
    	}
    }
    
    
    private List<SenConMap> mapConcepts(String text, int textType) {
        List<SenConMap> sen_con_list = new ArrayList<SenConMap>();
		try {
            int con_count = 0;
            long start = System.currentTimeMillis();  //measure time
            List<String> paras = paraSplitter.splitTextToParagraphs(text, textType);
            for (int p = 0; p < paras.size(); p++) {
                String para = paras.get(p);
                List<String> sens = senSplitter.splitParagraphToSentencesNormalized(para);
                for (int s = 0; s < sens.size(); s++) {
                    String sen = sens.get(s);
                    // Empty sentences are dropped entirely, so they take no place in the
                    // co-location window.
                    if (sen.length() == 0) {
                        continue;
                    }
                    Map<String, CTNode> conmap = new HashMap<String, CTNode>();  // concept map, avoid duplicates
                    List<String> queries = null;
                    // POS phrase finding takes priority over punctuation splitting. With both
                    // disabled, queries stays null, and the sentence is kept with an empty concept
                    // map that still acts as a neighbour in the window.
                    if (phraseByPos) {
                        queries = phrRecognizer.findPhrasesInSentenceByPOS(sen, phraseType);
                    } else if (phraseByPunc) {
                        queries = phrRecognizer.splitByPunctuationAndJunction(sen, unit_max);
                    }
                    if (queries != null) {
                        for (int j = 0; j < queries.size(); j++) {
                            String que = queries.get(j).trim();
                            if (que.length() == 0) {
                                continue;
                            }
                            QueryConcept qconcept = decom.mapHealthConcepts(que);  // return null if not mapped
                            if (qconcept != null) {
                                con_count += collectConcepts(qconcept, conmap);
                            }
                        }
                    }
                    SenConMap senconmap = new SenConMap(conmap, sen);
                    sen_con_list.add(senconmap);
                }
            }
            if (LOGGER.isDebugEnabled()) {
                long span = System.currentTimeMillis() - start;
                LOGGER.debug("map concepts in text: length=" + text.length() + " concepts=" + con_count + " time(ms)=" + span);
            }
		} catch (Exception e) {
			// On failure, the sentences mapped so far are returned, so a partly processed file
			// still yields co-locations.
			LOGGER.error("error in mapping concept in text; " + e, e);
		}
		return sen_con_list;
    }
    
    /**
     * collect any new concept from QueryConcept into concept map
     * @param qc
     * @param conmap
     * @return number of newly added concepts
     */
    private int collectConcepts(QueryConcept qc, Map<String, CTNode> conmap) {
    	int newcount = 0;
    	// Only terms from getLongerConceptTerms are used. An id already in the map keeps its first
    	// node and is not counted again, and null nodes are skipped, so terms yielding ids X, Y, X
    	// return 2.
    	List<MappedTerm> terms = qc.getLongerConceptTerms();
    	for (MappedTerm term: terms) {
    	    List<CTNode> nodes = term.getConcepts();
    	    for (CTNode node: nodes) {
    	    	if (node != null) {
	    		    String cid = node.getConceptID();
		            if (!conmap.containsKey(cid)) {  
		            	conmap.put(cid, node);
		            	newcount++;     
		            }    	    		
    	    	}
    	    }
    	}
    	return newcount;
    }

    public static void main(String[] args) {
    }
    
	
}
