/*
 * Loads, once per process through get(), the ambiguity data named in the "qe" config: per-term
 * numbers, a number-to-AmbiRule class table, exclusion phrases and per-term regexes, all from
 * files under kb_dir. A term's TermSD supplies a number for query, linker or indexer use, and that
 * number as a string selects the rule. AR3 and AR4 call back into the shared instance for regexes,
 * the analyzer and neighbor exclusions.
 */
package com.selrilin.query.rule.ambi;

import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AmbiRuleFactory {
	
	private static final Logger LOGGER = Logger.getLogger(AmbiRuleFactory.class);
	
	/**
	 * Shared with AR4 and used by the loaders and lookups to normalize text, so keys and queries
	 * agree only if both sides normalize the same way.
	 */
	private ConceptAnalyzer analyzer;
	private Map<String,TermSD> termSdMap=new ConcurrentHashMap<String,TermSD>();
	private Map<String, AmbiRule> rules=new ConcurrentHashMap<String,AmbiRule>();
	private Set<String>	exclTermNeighbors;
	private Map<String,List<Pattern>> regexs;
	
	private static AmbiRuleFactory _instance=null;
	private AmbiRuleFactory() {
		try {
			// The analyzer is created first because loadExcludedTerms and loadTermRegexs normalize
			// each line with it. If any step throws, the rest are skipped and the fields they
			// would set keep their initial values.
			analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
			Config config = Config.getConfig("qe");
			String kbdir = config.getValue("kb_dir");
			String sdfile = config.getValue("amb_term_sd");
			// The per-term file is optional; without it termSdMap stays empty and every query,
			// linker or indexer rule lookup returns null.
			if (sdfile !=null) {
				termSdMap = loadTermSDs(new File(kbdir,sdfile));
			}
			File file = new File(kbdir, config.getValue("rules_ambi_file"));
			rules = createRules(file);
			
			exclTermNeighbors = loadExcludedTerms();
			regexs = loadTermRegexs();
			
		} catch (Exception e) {
			LOGGER.error("failed to init rules for ambiguity; " + e,e);
		}
	}
	
	public static AmbiRuleFactory get() {
		if (_instance==null) {
			_instance = new AmbiRuleFactory();
		}
		return _instance;
	}
	
	public ConceptAnalyzer getAnalyzer() {
		return analyzer;
	}
	
	public Map<String,TermSD> getTermWsdMap() {
		return termSdMap;
	}
	
	/**
	 * True when the analyzer's normalized form is a key in termSdMap; a normalization error counts
	 * as not ambiguous.
	 */
	public boolean isAmbiguousTerm(String term) {
		try {
			return termSdMap.containsKey(analyzer.normalizeString(term));
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Builds the phrases by plain concatenation, so a null head or tail becomes the text "null";
	 * e.g. head "a", term "b", tail "c" tests "a b", "b c" and "a b c".
	 */
	public boolean excludedTermByNeighbors(String head, String term, String tail) {
		return (exclTermNeighbors.contains(head + " " + term) ||
				exclTermNeighbors.contains(term + " " + tail) ||
				exclTermNeighbors.contains(head + " " + term + " " + tail));
	}
	
	public boolean shouldExludeTermForLinker(String term) {
		
		try {
			String norm = analyzer.normalizeString(term);
			return shouldExludeNormalizedTermForLinker(norm);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * True only when the term's linker number is exactly 1; a term absent from the map throws
	 * inside the try and gives false.
	 */
	public boolean shouldExludeNormalizedTermForLinker(String norm_term) {
		
		try {
			TermSD tsd = termSdMap.get(norm_term);
			if (tsd.getSdNumForLinker()!=1) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Normalizes with the same flag as loadTermRegexs so keys line up; returns the map's own list
	 * when found, otherwise a new empty list, never null.
	 */
	public List<Pattern> getRegexsForTerm(String term) {
		List<Pattern> regs = new ArrayList<Pattern>();
		try {
			List<Pattern> found = regexs.get(analyzer.normalizeString(term, false));
			if (found!=null) {
				regs = found;
			}
		} catch (Exception e) {
			LOGGER.error(e,e);
		}
		return regs;
	}
	
	public TermSD getTextTermSDForNormalizedTerm(String norm_term) {
		return termSdMap.get(norm_term);
	}
	
	public TermSD getQueryTermSDForNormalizedTerm(String norm_term) {
		return termSdMap.get(norm_term);
	}
	
	/**
	 * The key is the first column of the rules file as written.
	 */
	public AmbiRule getRuleByWsdNumber(String num) {
		return rules.get(num);
	}
	
	public AmbiRule getQueryRuleForTerm(String term) {
		
		try {
			return getQueryRuleForNormalizedTerm(analyzer.normalizeString(term));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * E.g. a query number of 3 becomes the key "3"; a term with no TermSD, or a number with no
	 * rule, gives null.
	 */
	public AmbiRule getQueryRuleForNormalizedTerm(String norm_term) {
		AmbiRule rule=null;
		TermSD tsd = termSdMap.get(norm_term); 
		
		if (tsd!=null) {
			String num = String.valueOf(tsd.getSdNumForQuery());
			if (rules.containsKey(num)) {
				rule=rules.get(num);
			}
		}
		
		return rule;
	}
	
	public AmbiRule getLinkerRuleForTerm(String term) {
		
		try {
			return getLinkerRuleForNormalizedTerm(analyzer.normalizeString(term));
		} catch (Exception e) {
			return null;
		}
	}
	
	public AmbiRule getLinkerRuleForNormalizedTerm(String norm_term) {
		AmbiRule rule=null;
		TermSD tsd = termSdMap.get(norm_term); 
		
		if (tsd!=null) {
			String num = String.valueOf(tsd.getSdNumForLinker());
			if (rules.containsKey(num)) {
				rule=rules.get(num);
			}
		}
		
		return rule;
	}
	
	public AmbiRule getIndexerRuleForTerm(String term) {
		
		try {
			return getIndexerRuleForNormalizedTerm(analyzer.normalizeString(term));
		} catch (Exception e) {
			return null;
		}
	}
	
	public AmbiRule getIndexerRuleForNormalizedTerm(String norm_term) {
		AmbiRule rule=null;
		TermSD tsd = termSdMap.get(norm_term); 
		
		if (tsd!=null) {
			String num = String.valueOf(tsd.getSdNumForIndexer());
			if (rules.containsKey(num)) {
				rule=rules.get(num);
			}
		}
		
		return rule;
	}
	
	/**
	 * Each non-comment line holds a key and a fully qualified class name separated by tabs; the
	 * class is built by reflection with its no-argument constructor and must implement AmbiRule. A
	 * failing line is logged and skipped, a repeated key overwrites the earlier rule, and a read
	 * error returns the rules loaded so far.
	 */
	private Map<String,AmbiRule> createRules(File file) {
		
		Map<String,AmbiRule> ambrules = new ConcurrentHashMap<String, AmbiRule>();
		
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(file));
			String line=null;
			while ((line=reader.readLine())!=null) {
				line = line.trim();
				if (line.startsWith("#")||line.length()==0) {
					continue;
				}
				
				String[] toks = line.split("\\t+");
				if (toks.length>1) {
				
					try {
						@SuppressWarnings("rawtypes")
						Class c = Class.forName(toks[1]); 
						AmbiRule rule = (AmbiRule)c.newInstance();
						ambrules.put(toks[0], rule);
					} catch(Exception e) {
						LOGGER.error("falied to create rule: " + toks[0], e);
					}
				}
			}
			reader.close();
			LOGGER.info("loaded " + file.getCanonicalPath() + ", rule count: " + ambrules.size());
			
		} catch(Exception e) {
			LOGGER.error("failed to read rule file " + e);
		}
		return ambrules;
	}
	
	private Map<String,List<Pattern>> loadTermRegexs() {
		
		Map<String,List<Pattern>> regs = new ConcurrentHashMap<String, List<Pattern>>();
		
		Config config = Config.getConfig("qe");
		
		// The regex file is optional; a missing setting yields an empty map, so getRegexsForTerm
		// returns empty lists.
		String f = config.getValue("amb_regex_incl_file");
		if (f==null) {
			return regs;
		}
		
		try {
			File file = new File(config.getValue("kb_dir"),f);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line=null;
			while((line=reader.readLine())!=null) {
				
				if (line.trim().equals("") || line.startsWith("#")) {
					continue;
				}
				String[] tokens = line.split("\\t+");
				if (tokens.length>=2) {
					
					String term = analyzer.normalizeString(tokens[0], false);
					List<Pattern> list;
					// Several lines for the same term append to one list in file order, and AR3
					// tries them in that order.
					if (regs.containsKey(term)) {
						list=regs.get(term);
					} else {
						list = new ArrayList<Pattern>();
						regs.put(term, list);
					}
					// Patterns compile case-insensitive; one that fails to compile ends the loop
					// through the outer catch, keeping earlier entries.
					list.add(Pattern.compile(tokens[1].trim(),Pattern.CASE_INSENSITIVE));
				}
			}
			reader.close();
			LOGGER.info("loaded term regex from "+f+", count: "+regs.size());
		} catch(Exception e) {
			LOGGER.error("error in loading term regex from " + f);
		}
		
		return regs;
	}

	private Set<String> loadExcludedTerms() {
		
		Set<String> terms  = Collections.synchronizedSet(new HashSet<String>());
		
		Config config = Config.getConfig("qe");
		
		String f = config.getValue("amb_term_excl_file");
		if (f==null) {
			return terms;
		}
		
		try {
			File file = new File(config.getValue("kb_dir"),f);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line=null;
			while((line=reader.readLine())!=null) {
				line = line.trim();
				if (line.equals("") || line.startsWith("#")) {
					continue;
				}
				// Each whole line is normalized with the same flag AR4 uses, so a stored phrase
				// can equal the strings built in excludedTermByNeighbors.
				String term = analyzer.normalizeString(line, false);
				terms.add(term);
			}
			reader.close();
			LOGGER.info("loaded excluded terms from "+f+", count: "+terms.size());
		} catch(Exception e) {
			LOGGER.error("error in loading excluded terms from " + f);
		}
		
		return terms;
	}
	
	/**
	 * Needs at least seven tab-separated columns: column 1, trimmed, is the key and columns 4, 5
	 * and 6 are the query, linker and indexer numbers. StringUtils.split merges adjacent tabs, so
	 * empty columns shift positions.
	 */
	private Map<String,TermSD> loadTermSDs(File file) {
		Map<String,TermSD> map = new ConcurrentHashMap<String,TermSD>();
		if (file==null || !file.exists()) {
			return map;
		}
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line=null;
			while((line=reader.readLine())!=null) {
				if (line.trim().equals("") || line.startsWith("#")) {
					continue;
				}
				String[] tokens = StringUtils.split(line,'\t');
				if (tokens.length>=7) {
					try {
						String norm = tokens[1].trim();
						// The first line for a key wins; later duplicates are ignored, and a
						// non-numeric column drops only that line.
						if (!map.containsKey(norm)) {
							TermSD tsd = new TermSD(norm, 
									Integer.parseInt(tokens[4]),
									Integer.parseInt(tokens[5]),
									Integer.parseInt(tokens[6]));
							map.put(norm, tsd);
						}
					} catch (Exception e) {
						LOGGER.debug("wrong format: "+line);
					}
				} else {
					LOGGER.debug("wrong format: "+line);
				}
			}
			reader.close();
			LOGGER.info("loaded term SD numbers from "+file.getCanonicalPath()+", count: "+map.size());
		} catch(Exception e) {
			LOGGER.error("error in loading term SD; " + e,e);
		}
		
		return map;
	}
	
	@SuppressWarnings("unused")
	private Map<String,List<String>> loadNegTerms(File file) {
		Map<String,List<String>> map = new HashMap<String,List<String>>();
		if (file==null || !file.exists()) {
			return map;
		}
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line=null;
			while((line=reader.readLine())!=null) {
				if (line.trim().equals("") || line.startsWith("#")) {
					continue;
				}
				String[] tokens = StringUtils.split(line,'|');
				tokens = StringUtils.split(line,'\t');
				LOGGER.debug(tokens.length + ": " + line);
				if (tokens.length<=1) {
					continue;
				}
				String id = tokens[0].trim();
				String amb = analyzer.normalizeString(tokens[1]);
				
				LOGGER.debug("id="+id+", amb="+amb);
				
				Set<String> dedup = new HashSet<String>();
				
				for(int i=2;i<tokens.length;i++) {
					String norm_nat = analyzer.normalizeString(tokens[i]);
					// A term is skipped if it normalizes to empty, to the same form as column 1,
					// or to a form already seen on this line, so one line adds its id at most once
					// per term.
					if (norm_nat.length()==0 ||
							norm_nat.equals(amb) ||
							dedup.contains(norm_nat)) {
						LOGGER.debug("skip("+tokens[i]+")="+norm_nat+", amb="+amb+", contains="+dedup.contains(norm_nat));
						continue;
					}
					dedup.add(norm_nat);
					List<String> idlist = map.get(norm_nat);
					if (idlist==null) {
						idlist = new ArrayList<String>();
						map.put(norm_nat,idlist);
					}
					idlist.add(id);
					LOGGER.debug("add "+norm_nat+"="+idlist.toString());
				}
			}
			reader.close();
			LOGGER.info("loaded negative association terms from "+file.getCanonicalPath()+", count: "+map.size());
			
		} catch(Exception e) {
			LOGGER.error("error in loading negative association terms; " + e,e);
		}
		
		LOGGER.debug(map);
		return map;
	}
}
