/*
 * Maps free text, short phrases or queries onto health-taxonomy concepts and reports the mapped
 * terms in several shapes. The constructors read the "qe" configuration once and pick a decomposer
 * for the chosen application mode. A mapping call then runs one of two paths. Long text goes
 * through paragraph, sentence and phrase splitting, with each phrase handed to the decomposer.
 * Short text or a query goes straight to the decomposer. Each mapping call replaces the shared
 * result list, and every getter reads from that list.
 */
package com.selrilin.query;

import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.CTRelation;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.HealthConceptRelations;
import com.selrilin.query.kb.LinkerConceptMap;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.query.mapping.IndexerQueryDecomposer;
import com.selrilin.query.mapping.LinkerQueryDecomposer;
import com.selrilin.query.mapping.MappedTerm;
import com.selrilin.query.mapping.QueryDecomposer;
import com.selrilin.query.mapping.SentenceConcepts;
import com.selrilin.query.mapping.TermID;
import com.selrilin.query.mapping.TermOccurrence;
import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.query.mapping.TextTermImuids;
import com.selrilin.query.rule.ambi.AmbiRule;
import com.selrilin.query.rule.ambi.AmbiRuleFactory;
import com.selrilin.query.textmining.ParagraphSplitter;
import com.selrilin.query.textmining.PhraseRecognizer;
import com.selrilin.query.textmining.SentenceSplitter;
import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds per-run state, so each instance maps one text at a time, and the getters reflect only the
 * most recent mapping call.
 */
public class TextConceptMapper{
	
	private static final Logger LOGGER = Logger.getLogger(TextConceptMapper.class);
	
	/**
	 * Set only by the File overload of mapToHealthTaxonomy; the String overloads leave an earlier
	 * file and filename in place.
	 */
	private File file;
	private String filename;
	private String text;
	/**
	 * Starts as TYPE_TXT; the one-argument String overload reuses whatever type the previous call
	 * stored here.
	 */
	private int textType = 1;
	
	public static final int TYPE_TXT = 1;
	public static final int TYPE_XML = 2;
	public static final int TYPE_HTML = 3;
	
	/**
	 * Compared with File.length(), so files larger than 1,000,000 bytes are skipped and yield an
	 * empty string.
	 */
	private static long file_size_limit = 1000000;
	/**
	 * Counts characters of the lines read, excluding line breaks; reading stops after the line
	 * that crosses this limit.
	 */
	private static long file_truncated_length = 300000;
	
	/**
	 * Set only by mapQueryConcepts, so getHealthConceptMapper passes null here unless a query was
	 * mapped first.
	 */
	private String filtered_text;
	
	private ParagraphSplitter paraSplitter;
	private SentenceSplitter senSplitter;
	private PhraseRecognizer phrRecognizer;
	
	/**
	 * Maximum token count per unit, passed to splitByPunctuationAndJunction when phrasing by
	 * punctuation.
	 */
	private int unit_max = 15;
	private boolean phraseByPunc = true;
	private boolean phraseByPos = false;
	private int phraseType = 1;
	
	/**
	 * Must be assigned before init runs, because init branches on it; the two-argument constructor
	 * sets it first for that reason.
	 */
	private int app = LINKING;
	
	public static final int LINKING = 1;
	public static final int INDEXING = 2;
	public static final int LINKING_SHORT = 3;

	private ConceptAnalyzer analyzer;
	private QueryDecomposer decom;
	
	/**
	 * Config-driven; passed to the decomposer through enableDecomposition in the LINKING and
	 * INDEXING modes.
	 */
	private boolean decomposing = true;
	
	/**
	 * Static, so every init call overwrites it for all instances; the last constructed mapper's
	 * setting wins.
	 */
	protected static boolean return_syns = false;

	/**
	 * When true, each mapped QueryConcept is passed through resolveAmbiguity before it is stored.
	 */
	private boolean disamb = false;
 
	/** the output */
	private List<QueryConcept> qconcepts = new ArrayList<QueryConcept>();
	
	public TextConceptMapper(){
		init(1);
	}
	
	public TextConceptMapper(int lng_id){
		init(lng_id);
	}
	
	/**
	 * Pass one of LINKING, INDEXING or LINKING_SHORT; any other value leaves no decomposer, and
	 * mapping then yields no concepts.
	 */
	public TextConceptMapper(int app, int lng_id){
		this.app = app;
		init(lng_id);
	}
	
	/**
	 * Every failure is logged and swallowed, so a bad setting can leave decom null or only partly
	 * configured. The mapping methods then return early with an empty result.
	 */
	private void init(int lng_id){
		try{
			Config config = Config.getConfig("qe");
			// Read in every mode, so LINKING_SHORT can also disambiguate, although
			// resolveAmbiguity finds rules only for LINKING and INDEXING.
			disamb = config.getValueAsBoolean("amb_resolve", false);
			
			// Short-text mode needs no splitters, because mapPhraseConcepts hands the whole text
			// to the decomposer.
			if(app == LINKING_SHORT){
				analyzer = AnalyzerHelper.createQueryConceptAnalyzer(lng_id);
				decom = new LinkerQueryDecomposer(analyzer, ConceptTaxon.getInstance(), SynonymConceptMap.getInstance());
				decom.setLngId(lng_id);
				decom.setMaxTokenCount(analyzer.getMaxTokenCount());
				
				// A non-numeric value makes parseInt throw, and the outer catch then skips every
				// later setting in this block.
				String depth = config.getValue("max_depth");
				if(depth != null)
					decom.setMaxDepth(Integer.parseInt(depth));
				
				String hop = config.getValue("max_hop");
				if(hop != null)
					decom.setMaxHop(Integer.parseInt(hop));
				
				// Short mode reads the plain keys, while the other modes read keys prefixed "lcm_"
				// or "ci_".
				return_syns = config.getValueAsBoolean("return_concept_synset", false);
				decom.setReturnSynonymSet(return_syns);
			}
			else{
				// The splitters and the phrase recognizer built below are used only by
				// mapConcepts, which serves the LINKING and INDEXING modes.
				unit_max = config.getValueAsInt("lcm_unit_token_max", 15);
				phraseByPunc = config.getValueAsBoolean("lcm_phrase_by_punctuation", true);
				phraseByPos = config.getValueAsBoolean("lcm_phase_by_POS", false);
				
				// "noun" gives 1 and "verb" gives 2; a missing or other value keeps the default of
				// 1.
				String type_str = config.getValue("lcm_phrase_type");
				if("noun".equals(type_str)){
					phraseType = 1;
				}
				else if("verb".equals(type_str)){
					phraseType = 2;
				}
				
				decomposing = config.getValueAsBoolean("lcm_decompose", true);
				return_syns = config.getValueAsBoolean("lcm_return_concept_synset", false);
				
				// The linker analyzer serves both LINKING and INDEXING here, while short mode uses
				// the query analyzer.
				analyzer = AnalyzerHelper.createLinkerConceptAnalyzer(lng_id);
				
				senSplitter = new SentenceSplitter();
				paraSplitter = new ParagraphSplitter();
				phrRecognizer = new PhraseRecognizer(phraseByPos);
				
				if(app == LINKING){
					// Without a loaded linker map, decom stays null and every later mapping call
					// returns an empty result.
					if(LinkerConceptMap.getInstance().isSynMapLoaded()){
						// Defaults to true; mapQueryConcepts later forces this mode off on the
						// same decomposer.
						boolean mode = config.getValueAsBoolean("lcm_return_original", true);
						decom = new LinkerQueryDecomposer(analyzer, ConceptTaxon.getInstance(), 
																		LinkerConceptMap.getInstance());
						decom.setLngId(lng_id);
						decom.enableDecomposition(decomposing);
						decom.setReturnSynonymSet(return_syns);
						decom.setReturnOriginalMode(mode);
						decom.setMaxTokenCount(analyzer.getMaxTokenCount());
						
						String depth = config.getValue("lcm_max_depth");
						if(depth != null)
							decom.setMaxDepth(Integer.parseInt(depth));
						
						String hop = config.getValue("lcm_max_hop");
						if(hop != null)
							decom.setMaxHop(Integer.parseInt(hop));
					}
					else{
						LOGGER.warn("linker synonym map is not loaded!!!");
					}
				}
				else if(app == INDEXING){
					// Indexing uses the synonym concept map rather than the linker map, and it
					// does not set return-original mode.
					decom = new IndexerQueryDecomposer(analyzer, ConceptTaxon.getInstance(), SynonymConceptMap.getInstance());
					decom.setLngId(lng_id);
					decom.enableDecomposition(decomposing);
					
					decom.setReturnSynonymSet(return_syns);
					decom.setMaxTokenCount(analyzer.getMaxTokenCount());

					String depth = config.getValue("ci_max_depth");
					if(depth != null)
						decom.setMaxDepth(Integer.parseInt(depth));
					
					String hop = config.getValue("ci_max_hop");
					if(hop != null)
						decom.setMaxHop(Integer.parseInt(hop));
				}
			}
		}
		catch(Exception e){
			// Logged with the exception as both message and throwable; construction still
			// succeeds.
			LOGGER.error(e, e);
		}
	}
	
	public String getParams(){
		return "concept map=" + LinkerConceptMap.getInstance().getMapFile() + "\n" +
				" Parsing: maxUnitToken=" + unit_max + ", phraseByPunc=" + phraseByPunc + ", phraseByPos=" + phraseByPos + 
				", phraseType=" + phraseType + ", decompose=" + decomposing + ", disambiguation=" + disamb +
				"\n Analyzer: " + analyzer.getParams();
	}
	
	/**
	 * Uses the stored textType, which is TYPE_TXT unless an earlier call changed it.
	 */
	public void mapToHealthTaxonomy(String text){
		mapToHealthTaxonomy(text, textType);
	}
	
	public void mapToHealthTaxonomy(String text, int type){
		this.text = text;
		textType = type;
		if(app == LINKING_SHORT)
			mapPhraseConcepts();
		else
			mapConcepts();
	}
	
	/**
	 * Always takes the long-text path through mapConcepts, whatever the app mode.
	 */
	public void mapToHealthTaxonomy(File file){
		this.file = file;
		filename = file.getName();
		
		String name = file.getName();
		// Suffix "htm" also matches ".htm"; a name with neither suffix keeps the type stored by an
		// earlier call.
		if(name.endsWith(".xml")){
			textType = 2;
		}
		else if(name.endsWith(".html") || name.endsWith("htm")){
			textType = 3;
		}
		
		// Huge files read as an empty string, so mapping then finds nothing.
		this.text = readText(file);
		mapConcepts();
	}
	
	public String getText(){
		return text;
	}
	
	public File getTextFile(){
		return file;
	}
	
	/**
	 * Sums the token counts of every mapped unit, whether or not any concept matched.
	 */
	public int getMeaningfulTokenCount(){
		int count = 0;
		for(QueryConcept qc : qconcepts){
			count += qc.getTokenCount();
		}
		return count;
	}
		
	/**
	 * Counts only tokens inside the longer concept terms, so the result is at most what the
	 * decomposer marks as concept-bearing.
	 */
	public int getConceptTokenCount(){
		int count = 0;
		for(QueryConcept qc : qconcepts){
			List<MappedTerm> terms = qc.getLongerConceptTerms();
			for(MappedTerm term : terms){
				count += term.getTokenCount();
			}
		}
		return count;
	}
	
	/**
	 * Emits one MappedHealthConcept per non-null concept node of every term, with no merging of
	 * duplicates.
	 */
	public List<MappedHealthConcept> getAllHealthConcepts(){
		List<MappedHealthConcept> cons = new ArrayList<MappedHealthConcept>();
		for(QueryConcept qc : qconcepts){
			List<MappedTerm> terms = qc.getAllConceptTerms();
			for(MappedTerm term : terms){
				cons.addAll(convertMappedTermToMappedHealthConcepts(term));
			}
		}
		return cons;
	}
	
	/**
	 * get unique longer terms
	 */
	public List<TextTermImuids> getLongerTermImuids(){
		// Groups occurrences by exact term string while keeping first-seen order. For example,
		// "flu" found twice yields one entry holding two ID lists.
		List<TextTermImuids> list = new ArrayList<TextTermImuids>();
		Map<String, TextTermImuids> term_map = new HashMap<String, TextTermImuids>();
		for(QueryConcept qc : qconcepts){
			List<MappedTerm> terms = qc.getLongerConceptTerms();
			for(MappedTerm term : terms){
				TextTermImuids ttis;
				if(term_map.containsKey(term.getTerm())){
					ttis = term_map.get(term.getTerm());
				}
				else{
					ttis = new TextTermImuids(term.getTerm());
					list.add(ttis);
					term_map.put(term.getTerm(), ttis);
				}
				
				// Null nodes are dropped, so a list may be shorter than the term's concept list,
				// or empty.
				List<String> imuids = new ArrayList<String>();
				List<CTNode> cons = term.getConcepts();
				for(CTNode con : cons){
					if(con != null)
						imuids.add(con.getConceptID());
				}
				ttis.addImuidListPerTermOccurence(imuids);
			}
		}
		return list;
	}
	
	/**
	 * Like getAllTermConcepts, but limited to longer terms, and it skips terms marked as excluded
	 * from linking and indexing.
	 */
	public List<TextTermConcepts> getLongerTermConcepts(){
		List<TextTermConcepts> list = new ArrayList<TextTermConcepts>();
		try{
			Map<String, TextTermConcepts> term_map = new HashMap<String, TextTermConcepts>();
			for(QueryConcept qc : qconcepts){
				List<MappedTerm> terms = qc.getLongerConceptTerms();
				for(MappedTerm term : terms){
					if(term.isExcludedFromLinkingIndexing()) continue;
					
					TextTermConcepts ttcs;
					if(term_map.containsKey(term.getTerm())){
						ttcs = term_map.get(term.getTerm());
					}
					else{
						ttcs = new TextTermConcepts(term.getTerm());
						list.add(ttcs);
						term_map.put(term.getTerm(), ttcs);
					}
					// Overwritten on each occurrence, so the last occurrence's normalized form is
					// kept.
					ttcs.setNormalizedTerm(term.getNormalizedTerm());
					
					TermOccurrence to = convertMappedTermToTermOccurrence(term);
					ttcs.addTermOccurrence(to);
				}
			}//qc
			
			// Runs after grouping so that each occurrence can claim a distinct position in the
			// text; an exception here is logged and the list built so far is returned.
			checkTermLocations(list);
		}
		catch(Exception e){
			LOGGER.error(e, e);
		}
		return list;
	}
	

	/**
	 * Sets each occurrence's offset to a whole-word match of its term in text. The search index
	 * resets for each term group but carries over between that group's occurrences, so the nth
	 * occurrence takes the nth whole-word match. An occurrence with no match left keeps its offset
	 * unset.
	 */
	private void checkTermLocations(List<TextTermConcepts> list) throws Exception{
		for(TextTermConcepts ttc : list){
			int index = -1;
			for(TermOccurrence to : ttc.getTermOccurrences()){
				boolean end = false;
				while(!end){
					// Text "a cold, colder cold" with two occurrences of "cold" gives offset 2
					// first. The next search starts at 3, rejects 8 because "e" follows, and sets
					// 15.
					index = text.indexOf(to.getTerm(), index+1);
					int match_end = index + to.getTerm().length();
					// The boundary test below treats only letters and digits as word characters,
					// so punctuation or a space on either side counts as a boundary.
					if(index == -1){
						end = true;
					}
					else if((index > 0 && Character.isLetterOrDigit(text.charAt(index-1))) || 
							(match_end < text.length() && Character.isLetterOrDigit(text.charAt(match_end)))){
						continue;
					}
					else{
						// The break leaves index at this match, so the next occurrence's search
						// starts one character past it.
						to.setOffset(index);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * return the TextTermConcepts of all the concept terms, grouped by term
	 */
	public List<TextTermConcepts> getAllTermConcepts(){
		// Uses every concept term rather than only the longer ones, and keeps excluded terms;
		// grouping and location checking match getLongerTermConcepts.
		List<TextTermConcepts> list = new ArrayList<TextTermConcepts>();
		try{
			Map<String, TextTermConcepts> term_map = new HashMap<String, TextTermConcepts>();
			for(QueryConcept qc : qconcepts){
				List<MappedTerm> terms = qc.getAllConceptTerms();
				for(MappedTerm term : terms){
					TextTermConcepts ttcs;
					if(term_map.containsKey(term.getTerm())){
						ttcs = term_map.get(term.getTerm());
					}
					else{
						ttcs = new TextTermConcepts(term.getTerm());
						list.add(ttcs);
						term_map.put(term.getTerm(), ttcs);
					}
					ttcs.setNormalizedTerm(term.getNormalizedTerm());
					
					TermOccurrence to = convertMappedTermToTermOccurrence(term);
					ttcs.addTermOccurrence(to);
				}
			}//qc
			
			checkTermLocations(list);
		}
		catch(Exception e){
			LOGGER.error(e, e);
		}
		return list;
	}
	
	/**
	 * Copies the term's flags and builds one HealthConcept per node, with relations built from the
	 * node with the flag set to true.
	 */
	public TermOccurrence convertMappedTermToTermOccurrence(MappedTerm term) throws Exception{
		TermOccurrence to = new TermOccurrence(term.getTerm());
		to.setNormalizedTerm(term.getNormalizedTerm());
		to.setTokenCount(term.getTokenCount());
		to.setTermTypes(term.getTermTypes());
		to.setAcronym(term.isAcronym());
		to.setCommonAcronym(term.isCommonAcronym());
		to.setHomonym(term.isHomonym());
		to.setAbbreviation(term.isAbbreviation());
		to.setNotForLinkingIndexing(term.isExcludedFromLinkingIndexing());
		to.setQualifier(term.getQualifier());
		
		List<HealthConcept> concepts = new ArrayList<HealthConcept>();
		List<CTNode> nodes = term.getConcepts();
		for(CTNode node : nodes){
			HealthConcept hc = new HealthConcept(node);
			hc.setRelations(new HealthConceptRelations(node, true));
			concepts.add(hc);
		}
		to.setConcepts(concepts);
		return to;
	}
	
	/**
	 * Same conversion as getAllHealthConcepts, but limited to the longer concept terms.
	 */
	public List<MappedHealthConcept> getLongerHealthConcepts(){
		List<MappedHealthConcept> cons = new ArrayList<MappedHealthConcept>();
		for(QueryConcept qc : qconcepts){
			List<MappedTerm> terms = qc.getLongerConceptTerms();
			for(MappedTerm term : terms){
				cons.addAll(convertMappedTermToMappedHealthConcepts(term));
			}
		}
		return cons;
	}
	
	/**
	 * Pairs each longer term's query text with each concept ID, one TermID per non-null node.
	 */
	public List<TermID> getLongerHealthConceptIDs(){
		List<TermID> cons = new ArrayList<TermID>();
		for(QueryConcept qc : qconcepts){
			List<MappedTerm> terms = qc.getLongerConceptTerms();
			for(MappedTerm term : terms){
				List<MappedHealthConcept> mhcs = convertMappedTermToMappedHealthConcepts(term);
				for(MappedHealthConcept mhc : mhcs){
					TermID tid = new TermID(mhc.getQuery(), mhc.getImuid());
					cons.add(tid);
				}
			}
		}
		return cons;
	}
	
	/**
	 * A null term gives an empty list; null nodes are skipped, so the result size equals the count
	 * of non-null nodes.
	 */
	public List<MappedHealthConcept> convertMappedTermToMappedHealthConcepts(MappedTerm mterm){
		List<MappedHealthConcept> cons = new ArrayList<MappedHealthConcept>();
		if(mterm != null){
			String term = mterm.getTerm();
			int count = mterm.getTokenCount();
			List<CTNode> list = mterm.getConcepts();
			for(CTNode node : list){
				if(node != null){
					MappedHealthConcept mhc = new MappedHealthConcept(term, count, node);
					mhc.setRelations(new HealthConceptRelations(node, true));
					cons.add(mhc);
				}
			}
		}
		return cons;
	}
	
	
	/**
	 * Treats the whole text as one query, so a text that maps produces at most one QueryConcept.
	 */
	private void mapPhraseConcepts(){
		qconcepts = new ArrayList<QueryConcept>();
		if(decom == null)
			return;
		
		try{
			long start = System.currentTimeMillis();
			
			QueryConcept qconcept = decom.mapHealthConcepts(text);
			if(qconcept != null){
				// The whole text is the disambiguation context here.
				if(disamb)
					resolveAmbiguity(qconcept, text);
				qconcepts.add(qconcept);
			}
			
			if(LOGGER.isDebugEnabled()){
				long span = System.currentTimeMillis() - start;
				LOGGER.debug("map concepts in short text: app=" + app + " time=" + span + "ms" + " length=" + text.length());
			}
		}
		catch(Exception e){
			LOGGER.error("error in mapping concept in text; " + e, e);
		}
	}

	/**
	 * Pipeline: paragraphs by textType, normalized sentences, phrases, then the decomposer.
	 * Results are gathered per sentence so that the test and context writers see one sentence's
	 * concepts before they are appended to qconcepts.
	 */
	private void mapConcepts(){
		qconcepts = new ArrayList<QueryConcept>();
		if(decom == null)
			return;
		
		try{
			long start = System.currentTimeMillis();
			
			// textType picks how the splitter reads markup, using the TYPE_TXT, TYPE_XML or
			// TYPE_HTML value.
			List<String> paras = paraSplitter.splitTextToParagraphs(text, textType);
			for(int p =0; p < paras.size(); p++){
				String para = paras.get(p);
				List<String> sens = senSplitter.splitParagraphToSentencesNormalized(para);
				for(int s = 0; s < sens.size(); s++){
					String sen = sens.get(s);
					if(LOGGER.isDebugEnabled())
						LOGGER.debug("SEN: " + sen);
					
					// Empty sentences are logged but not mapped.
					if(sen.length() == 0)
						continue;
					
					// POS phrasing takes precedence over punctuation. With both switched off,
					// queries stays null and the sentence adds nothing.
					List<String> queries = null;
					if(phraseByPos)
						queries = phrRecognizer.findPhrasesInSentenceByPOS(sen, phraseType);
					else if(phraseByPunc)
						queries = phrRecognizer.splitByPunctuationAndJunction(sen, unit_max);
					// Phrases are trimmed and empty ones skipped before mapping, and
					// disambiguation uses the full sentence as context.
					if(queries != null){
						List<QueryConcept> sen_qcs = new ArrayList<QueryConcept>();
						
						for(int j = 0; j < queries.size(); j++){
							if(LOGGER.isDebugEnabled())
								LOGGER.debug("PHR: " + queries.get(j));
							
							String que = queries.get(j).trim();
							if(que.length() == 0)
								continue;
							
							QueryConcept qconcept = decom.mapHealthConcepts(que);
							if(qconcept != null){
								if(disamb)
									resolveAmbiguity(qconcept, sen);
								sen_qcs.add(qconcept);
							}
						}
						
						// The test writer takes precedence; context output runs only when no test
						// writer is set and both context fields are set.
						if(test_writer != null){
							String sennum = p + "." + s;
							String senline = filename + "\t" + sennum + "\t" + sen;
							LOGGER.debug(senline);
							test_writer.write(senline + "\n");
							
							outputSentenceTermMapping(sennum, sen_qcs);
						}
						else if(ctx_writer != null && ctx_terms != null){
							outputTermContext(sen, sen_qcs);
						}
						
						// Added even when the writers are used, so the getters see every
						// sentence's results.
						qconcepts.addAll(sen_qcs);
					}
				}
			}
			
			if(LOGGER.isDebugEnabled()){
				long span = System.currentTimeMillis() - start;
				LOGGER.debug("map concepts in text: app=" + app + " time=" + span + "ms" + " length=" + StringUtils.length(text));
			}
		}
		catch(Exception e){
			LOGGER.error("error in mapping concept in text; " + e, e);
		}
	}
	
	/**
	 * Joins lines with a leading space each, so line breaks become spaces and the result begins
	 * with a space. Any failure is logged and the text read so far is returned.
	 */
	public static String readText(File file){
		StringBuffer sb = new StringBuffer();
		try{
			// Files over the size limit are not opened at all and give an empty string.
			if(file.length() <= file_size_limit){
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;
				long bytes = 0;
				while((line = reader.readLine()) != null){
					 sb.append(" " + line);
					 bytes += line.length();
					 // The check comes after appending, so the output can exceed the limit by one
					 // line. Two 200,000-character lines give 400,000 characters, and reading then
					 // stops.
					 if(bytes > file_truncated_length){
						 LOGGER.warn("truncate file " + file.getCanonicalPath() + " to max length: " + bytes);
						 break;
					 }
				}
				reader.close();
			}
			else{
				LOGGER.debug("skip huge file: " + file.getCanonicalPath() + " length=" + file.length());
			}
		}
		catch(Exception e){
			LOGGER.error(e, e);
		}
		return sb.toString();	
	}
	
	/**
	 * Looks up an ambiguity rule by normalized term for the current app mode. When the rule
	 * rejects the term in this context, the term's concepts are replaced by an empty list; the
	 * term itself stays in the QueryConcept.
	 */
	public void resolveAmbiguity(QueryConcept qc, String context){
		AmbiRuleFactory rf = AmbiRuleFactory.get();
		
		// Only longer terms are checked, so shorter nested terms keep their concepts.
		List<MappedTerm> terms = qc.getLongerConceptTerms();
		for(MappedTerm mt : terms){
			AmbiRule rule = null;
			// LINKING_SHORT matches neither branch, so no rule is found and nothing changes in
			// that mode.
			if(app == LINKING)
				rule = rf.getLinkerRuleForTerm(mt.getNormalizedTerm());
			else if(app == INDEXING)
				rule = rf.getIndexerRuleForTerm(mt.getNormalizedTerm());
			
			if(rule == null)
				continue;
			
			// The clearing changes the shared MappedTerm, so every later getter sees the term with
			// no concepts.
			if(!rule.isHealthConcept(mt.getTerm(), context)){
				mt.setConcepts(new ArrayList<CTNode>());
			}
		}
	}
	
	/**
	 * Reads the configured exclusion file from the knowledge-base directory and returns its
	 * entries. A missing file gives an empty set, and read errors are logged and return what was
	 * loaded.
	 */
	private static Set<String> loadExclusionTerms(){
		Set<String> set = new HashSet<String>();
		
		String dir = Config.getConfig("qe").getValue("kb_dir");
		String xfile = Config.getConfig("qe").getValue("exclusion_linker_file");

		File file = new File(dir, xfile);
		if(xfile == null || !file.exists())
			return set;
		
		try{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while((line = reader.readLine()) != null) {
				// Entries are trimmed and lowercased, so lookups must use lowercased terms; blank
				// lines and lines starting with "#" are ignored.
				line = line.trim().toLowerCase();
				if(line.equals("") || line.startsWith("#"))
					continue;
				
				set.add(line); 
			}
			reader.close();
			
			LOGGER.info("loaded exclusion terms from " + file + ", count: " + set.size()); 
		}
		catch(Exception e){
			LOGGER.error("error in loading exclusion terms from " + xfile, e);
		}
		
		return set;
	}
	
	/**
	 * Maps a search query rather than running text: it prefilters through the analyzer, splits on
	 * the or pattern, and maps each non-empty part to its own QueryConcept.
	 */
	public void mapQueryConcepts(String query){
		text = query;
		qconcepts = new ArrayList<QueryConcept>();
		if(decom == null)
			return;
		
		// Changes the shared decomposer, so later mapping calls on this instance also run with
		// original mode off.
		decom.setReturnOriginalMode(false);
		
		try{
			if(text != null){
				// Stored so that getHealthConceptMapper can report the prefiltered query; an empty
				// result maps nothing.
				filtered_text = analyzer.prefilter(text);
				if(filtered_text.length() > 0){
					// For a query with two alternatives, the parts map separately, giving two
					// QueryConcepts.
					String[] parts = QueryConceptMapper.or_pattern.split(filtered_text);
					for(int i = 0; i < parts.length; i++){
						String part = parts[i].trim();
						if(part.length() == 0)
							continue;
						
						QueryConcept qconcept = decom.mapHealthConcepts(part);
						if(qconcept != null){
							// Disambiguation sees the whole raw query, not just the part being
							// mapped.
							if(disamb)
								resolveAmbiguity(qconcept, text);
							qconcepts.add(qconcept);
						}
					}
				}
			}
		}
		catch(Exception e){
			LOGGER.error("error in mapping concept in query; " + e, e);
		}
	}
	
	//for use as query concepts
	public HealthConceptMapper getHealthConceptMapper(){
		// Packages the latest results for query use: the raw text, the prefiltered text, both
		// token counts, and the concepts of every longer term.
		HealthConceptMapper mapper = new HealthConceptMapper();
		mapper.setQuery(getText());
		// Null unless mapQueryConcepts ran on this instance.
		mapper.setPrefilteredQuery(filtered_text);
		mapper.setQueryTokenCount(getMeaningfulTokenCount());
		mapper.setConceptTokenCount(getConceptTokenCount());
		
		for(QueryConcept qc : qconcepts){
			List<MappedTerm> terms = qc.getLongerConceptTerms();
			for(MappedTerm term : terms){
				// Uses QueryConceptMapper's static conversion rather than this class's instance
				// method.
				List<MappedHealthConcept> mhcs = QueryConceptMapper.convertMappedTermToMappedHealthConcepts(term);
				mapper.addMappedHealthConcepts(mhcs);
			}
		}
		return mapper;
	}
	
	
	/***************************************************
	 * variables for testing term mapping 
	 */
	private BufferedWriter test_writer = null;

	/**
	 * Evaluation codes written in test output: F missed, T correct, FT wrong or unexpected
	 * concept, TF concept absent where none was expected correct.
	 */
	private static final int F = 0;
	private static final int T = 1;
	private static final int FT = 2;
	private static final int TF = 3;
	
	/**
	 * Running totals across every sentence written; reported by getStats.
	 */
	private int f_count = 0;
	private int t_count = 0;
	private int ft_count = 0;
	private int tf_count = 0;
	
	public void setTestResultWriter(BufferedWriter w){
		test_writer = w;
	}
	
	public void setSentenceConceptList(List list){
	}
	
	/**
	 * Tab-separated in the order T, F, FT, TF, which differs from the declaration order.
	 */
	public String getStats(){
		return t_count + "\t" + f_count + "\t" + ft_count + "\t" + tf_count;
	}
	
	/**
	 * Writes one line per unit and one per longer term, with the evaluation code, the primary
	 * concept, the concept count, and all concepts when there are several. Expected terms that
	 * were marked correct but never matched are written at the end as misses.
	 */
	private void outputSentenceTermMapping(String senNum, List<QueryConcept> qcs) throws Exception{
		SentenceConcepts seCons = null;
		
		// The unit index j doubles as the third part of the line number.
		for(int j = 0; j < qcs.size(); j++){
			QueryConcept qc = qcs.get(j);
			
			String unum = senNum + "." + j;
			String unit = filename + "\t" + unum + "\t" + qc.getQueryString();
			test_writer.write(unit + "\n");
			LOGGER.debug(unit);
			
			List<MappedTerm> terms = qc.getLongerConceptTerms();
			int termNum = 0;
			for(MappedTerm term : terms){
				StringBuffer line = new StringBuffer();
				String tnum = unum + "." + termNum;
				line.append(filename + "\t" + tnum + "\t" + term.getTerm());
				// An expected term with a correct primary concept makes a term without concepts a
				// miss (F) rather than TF.
				int eval = F;
								
				MappedTerm expTerm = null;
				if(seCons != null)
					expTerm = seCons.getMappedTerm(term.getTerm());
				
				String concept = "-";
				List<CTNode> cons = term.getConcepts();
				int cnum = cons.size();
				// With no concepts, the concept field stays "-" and only the count 0 is written.
				if(cnum == 0){
					if(expTerm != null && expTerm.isPrimaryConceptCorrect()){
						eval = F;
						f_count++;
					}
					else{
						eval = TF;
						tf_count++;
					}
				}
				else{
					// Non-empty here, so the primary concept is taken; its class name is looked up
					// in CLASS_NAMES by class id.
					CTNode primary = term.getPrimaryConcept();
					String imuid = primary.getConceptID();
					concept = primary.getConceptName() + "|" + primary.getConceptID() + "|" + 
																	CTRelation.CLASS_NAMES[primary.getClassId()];
					// T only when the expected primary concept ID equals this term's primary ID;
					// any other case with concepts counts as FT.
					if(expTerm != null && expTerm.isPrimaryConceptCorrect()){
						String expImuid = null;
						CTNode expCon = expTerm.getPrimaryConcept();
						if(expCon != null)
							expImuid = expCon.getConceptID();
						
						if(imuid.equals(expImuid)){
							eval = T;
							t_count++;
							
							expTerm.setChecked(true);
						}
						else{
							eval = FT;
							ft_count++;
						}
					}
					else{
						eval = FT;
						ft_count++;
					}
				}
				// Written in the order eval, primary concept, concept count.
				line.append("\t" + eval + "\t" + concept + "\t" + cnum);
				termNum++;
								
				// A single concept is already shown as the primary, so the full list is added only
				// for two or more.
				if(cnum > 1){
					for(CTNode con : cons){
						line.append("\t" + con.getConceptName() + "|" + con.getConceptID() + "|" + 
								CTRelation.CLASS_NAMES[con.getClassId()]);
					}
				}
				
				LOGGER.debug(line);
				test_writer.write(line + "\n");
			}//for terms
		}//for queryConcepts
		
		// Catches expected terms the mapper never produced; each one adds to f_count.
		if(seCons != null){
			for(Map.Entry<String, MappedTerm> entry : seCons.getMappedTerms().entrySet()){
				MappedTerm term = entry.getValue();
				if(term.isPrimaryConceptCorrect() && !term.isChecked()){
					String missed = filename + "\t" + senNum + "\t" + term.getTerm() + "\t" + F + term.getPrimaryConcept();
					LOGGER.debug(missed);
					test_writer.write(missed + "\n");
					f_count++;
				}
			}
		}
	}
	
	
	/*****************************************************
	 * variables for checking context of HealthConcepts
	 */
	private BufferedWriter ctx_writer = null;
	private Set<String> ctx_terms;
	
	public void setContextWriter(BufferedWriter w){
		ctx_writer = w;
	}
	
	public void setContextTerms(Set<String> terms){
		ctx_terms = terms;
	}
	
	/**
	 * Writes the sentence and filename once per longer term whose normalized form is in ctx_terms,
	 * so a sentence with two matching terms appears twice.
	 */
	private void outputTermContext(String sen, List<QueryConcept> qcs) throws Exception{
		for(int j = 0; j < qcs.size(); j++){
			QueryConcept qc = qcs.get(j);
			
			List<MappedTerm> terms = qc.getLongerConceptTerms();
			for(MappedTerm term : terms){
				String norm = term.getNormalizedTerm();
				// Matching uses the normalized term, so ctx_terms must hold normalized forms.
				if(ctx_terms.contains(norm)){
					String line = sen + "\t" + filename;
					ctx_writer.write(line + "\n");
				}
			}
		}//for queryConcepts
	}
	
	
	
	
	/****************************************************
	 * for testing 
	 */
	public static void main(String[] args){
		// Errors are caught and not reported.
		try{
			testSplitText();
			QueryEngine.getQueryService();
			
			testMapText(INDEXING);
			testMapXML(INDEXING);
		} catch (Exception e) {
		}
	}

	/**
	 * Prints the paragraph, sentence and phrase split of several sample files.
	 */
	private static void testSplitText() throws Exception {
		String text = readText(new File("/dev/QE/querytest/test-text.txt"));
		showSplit(text);
		
		String text1 = readText(new File("/prod/kb/ambterm/cold/docs/1_1.html"));
		showSplit(text1);
		
		String text2 = readText(new File("/dev/QE/querytest/text/000150.xml"));
		showSplit(text2);
		
		String text3 = readText(new File("/dev/QE/querytest/text/D01234A1.xml"));
		showSplit(text3);
	}
	
	/**
	 * Always splits as plain text, whatever the file type, and uses fixed phrasing with a unit
	 * maximum of 15.
	 */
	private static void showSplit(String t) throws Exception{
		ParagraphSplitter ps = new ParagraphSplitter();
		SentenceSplitter ss = new SentenceSplitter();
		PhraseRecognizer pr = new PhraseRecognizer();
		
		// Sentences are trimmed here before printing, unlike in mapConcepts.
		List<String> paras = ps.splitTextToParagraphs(t, TextConceptMapper.TYPE_TXT);
		for(int p =0; p < paras.size(); p++){
			String para = paras.get(p);
			
			System.out.println("PARA: " + para);
			
			List<String> sens = ss.splitParagraphToSentencesNormalized(para);
			for(int s = 0; s < sens.size(); s++){
				String sen = sens.get(s).trim();
				
				System.out.println(" SEN: " + sen);
				
				// Uses punctuation and junction splitting only, never POS phrasing.
				List<String> phrs = pr.splitByPunctuationAndJunction(sen, 15);
				for(String phr : phrs){
					System.out.println("  PHR: " + phr);
				}
			}
		}
	}
	
	
	/**
	 * Maps a plain-text sample and prints a profile of each grouped longer term.
	 */
	private static void testMapText(int app){
		
		TextConceptMapper tcm = new TextConceptMapper(app);
		System.out.println(tcm.getParams());
		
		String text = readText(new File("/dev/QE/querytest/test-text.txt"));
		tcm.mapToHealthTaxonomy(text, TextConceptMapper.TYPE_TXT);
		List<TextTermConcepts> ttcs = tcm.getLongerTermConcepts();
		
		for(TextTermConcepts ttc : ttcs){
			System.out.print(ttc.profile());
		}
	}
	

	/**
	 * Same as testMapText, but reads an XML sample and maps it with TYPE_XML.
	 */
	private static void testMapXML(int app){
		TextConceptMapper tcm = new TextConceptMapper(app);
		System.out.println(tcm.getParams());
		
		String text = readText(new File("/dev/QE/querytest/text/000150.xml"));
		tcm.mapToHealthTaxonomy(text, TextConceptMapper.TYPE_XML);
		List<TextTermConcepts> ttcs = tcm.getLongerTermConcepts();
		
		for(TextTermConcepts ttc : ttcs){
			System.out.print(ttc.profile());
		}
	}

}
