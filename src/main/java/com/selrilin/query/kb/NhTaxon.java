/*
 * Builds one map from normalized terms to concepts, read from taxonomy files and per-class lexicon
 * files under nhdir. getInstance runs init, which sets up the analyzer and calls buildNhTaxon.
 * That method loads the top taxonomy file, then walks a source list whose lines either name
 * another taxonomy file or pair a class name with a lexicon file. classIdMap, filled from the
 * taxonomy files, resolves those class names to ids. Keys already taken are never replaced, and
 * clashing lines go to an ambiguity file.
 */
package com.selrilin.query.kb;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * non-health taxonomy
 */
public class NhTaxon {

	private static final Logger LOGGER = Logger.getLogger(NhTaxon.class);
	public static Pattern bar_pattern = Pattern.compile("\\|");
	public static Pattern tab_pattern = Pattern.compile("\\t");
	
	private String kbdir;
	private File nhdir;
	private Map<String, Concept> termConMap = new HashMap<String, Concept>(); // term map of normalized_term -> concept
	private Map<String, String> classIdMap = new HashMap<String, String>(); // class name to id
	private ConceptAnalyzer analyzer;
	
	private static NhTaxon _instance;
	
	private NhTaxon() { }
	
	private void init() {
		try {
			Config config = Config.getConfig("qe");
			
			kbdir = config.getValue("kb_dir");
			nhdir = new File(kbdir, config.getValue("tx_nh_subdir"));				
			analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
			
			buildNhTaxon();
		} catch (Exception e) {
			LOGGER.error("failed to init term taxonomy: " + e, e);
		}			
	}
	
	/**
	 * Lazy and synchronized; the first call reads all taxonomy files, which can be slow.
	 */
	public static synchronized NhTaxon getInstance() {
		if (_instance==null) {
			_instance=new NhTaxon();
			_instance.init();
		}
		
		return _instance;
	}
	
	public boolean hasConceptForNormalizedTerm(String norm_term) {
		if (norm_term==null) return false;
		return termConMap.containsKey(norm_term);
	}
	
	/**
	 * Returns the stored object itself, so changes made by the caller show in later lookups of
	 * that term and its synonyms.
	 */
	public Concept getConceptForNormalizedTerm(String norm_term) {
		if (norm_term!=null) {
			return termConMap.get(norm_term);
		}
		
		return null;
	}

	/**
	 * @param term a raw text string, prefiltered and normalized before the lookup.
	 */
	public Concept getConcept(String term) {
		if (term!=null) {
			try {
				// Taxonomy-file keys were built with these same two steps; lexicon-file keys used
				// normalizeString only.
				return termConMap.get(analyzer.normalizeString(analyzer.prefilter(term)));
			}
			catch (Exception e) {
				LOGGER.error(e + "; error in looking up special term: " + term, e);
				return null;
			}
		}
		return null;
	}
	
	private void buildNhTaxon() {		
		try {			
			// writer for collision/ambiguous terms
			File ambi_file=new File(nhdir, Config.getConfig("qe").getValue("tx_nh_ambi_file"));
			// FileWriter without append, so each build replaces the previous ambiguity file.
			BufferedWriter ambi_writer = new BufferedWriter(new FileWriter(ambi_file));
			ambi_writer.write("#ambiguous terms \n");
			
			// load taxonomy file for top classes first
			File txn_top_file=new File (nhdir, Config.getConfig("qe").getValue("tx_top_file"));
			loadTaxonomyFile(txn_top_file, termConMap, classIdMap, ambi_writer);
								
			// load lexicon files for each class
			File src_file=new File (nhdir, Config.getConfig("qe").getValue("tx_nh_src_files"));
			BufferedReader reader = new BufferedReader (new FileReader(src_file));
			String line;
			String[] tokens;	
			while ((line=reader.readLine())!=null) {
				line = line.trim();
				if (line.equals("") || line.startsWith("#")) continue;				
				tokens = tab_pattern.split(line);
				
				// That class must appear in a taxonomy file loaded earlier, the top file or a
				// one-column line above, or the line is skipped.
				if (tokens.length>1) {
					String parent_name = tokens[0].trim().toLowerCase();	
					String parent_class_id=classIdMap.get(parent_name);
					if (parent_class_id==null) {
						LOGGER.debug("skip unknown parent class: " + parent_name);						
					} else {
						try {
							// The stored id is a string; a non-numeric one makes parseInt throw,
							// which is logged and skips only this line.
							int class_id=Integer.parseInt(parent_class_id);			
							// Ids 17, 16 and 15 are those LocationTaxon assigns to city, state and
							// zip; classes with these ids get no lexicon terms here.
							if (class_id!=17 && class_id!=16 && class_id!=15 ) 
							loadTermsForClass(parent_name, class_id, new File (nhdir, tokens[1].trim()), analyzer, termConMap, ambi_writer);
						} catch (Exception e) {
							LOGGER.error(e, e);
						}
					}
				}else if (tokens.length>0){
					File filename = new File (nhdir, tokens[0].trim());
					loadTaxonomyFile(filename, termConMap, classIdMap, ambi_writer);
				}
			}
			reader.close();					
						 		
			LOGGER.info("total non-health terms (including synonyms): " + termConMap.size());
			ambi_writer.close();
		}
		catch (Exception e) {
			LOGGER.error("error in building non-health taxon: " + e, e);
		}
	} 
	
	// file columns: id, name, term, synonyms, parent_class_name
	public void loadTaxonomyFile(File file, Map<String, Concept> term_map, Map<String, String> class_map, BufferedWriter collision ) {
		try {
			LOGGER.debug("loading taxonomy file " + file.getCanonicalPath());
			BufferedReader reader = new BufferedReader (new FileReader (file));
			String line;
			String con_id, con_name, term, parent_class, norm_term;
			String[] tokens, syns;
			int con_count=0, excl_count=0, ambi_count=0;
			while ((line=reader.readLine())!=null) { 
			 // A bad line is logged at debug level and the rest of the file still loads.
			 try {
				line = line.trim();
				if (line.equals("") || line.startsWith("#")) continue;				
				tokens = tab_pattern.split(line);				
				// A line needs five tab-separated columns even when its synonym column is empty.
				if (tokens.length<5) continue;
				
				con_id = tokens[0].trim().toLowerCase();
				con_name = tokens[1].trim().toLowerCase();				
				term = tokens[2];
				parent_class=tokens[4].trim().toLowerCase();
				norm_term = analyzer.normalizeString(analyzer.prefilter(term));
			
				if (con_id.length()==0 || con_name.length()==0 || norm_term.length()==0 || parent_class.length()==0) continue;
				// A taken key keeps its first concept; the line goes to the collision file and its
				// synonyms are not added.
				if (term_map.containsKey(norm_term)) {				
					// loaded and collision
					collision.write(line+"\n");
					excl_count++; 
				} else {
					Concept con = new Concept(term);
					con.setConceptId(con_id);
					con.setConceptName(con_name);
					con.setClassName(parent_class);	
					term_map.put(norm_term, con);	
					
					// A later concept with the same name replaces this id, so the last definition
					// of a class name decides its id.
					class_map.put(con_name, con_id); // name to id	
					
					con_count++;
					
					// Synonyms map to the same Concept object and are not counted in con_count.
					if (tokens[3].length()>0) {
						//split synonyms by bar
						syns =bar_pattern.split(tokens[3]);
						for (String syn: syns) {						
							String norm_syn = analyzer.normalizeString(analyzer.prefilter(syn));
							if (norm_syn.length()>0) {
								if (term_map.containsKey(norm_syn)) {
									// ambiguous != collision
									 collision.write(line+"\n");
									 ambi_count++;
								} else {
									term_map.put(norm_syn, con);									
								}								
							}
						}
					}
				}}
			 catch (Exception e) {
				 LOGGER.debug(e, e);
			 }	
			}
			
			reader.close();			
			LOGGER.info("loaded taxonomy: concepts=" + con_count + " excluded=" + excl_count + " ambiguous=" + ambi_count);
		}
		catch (Exception e) {
			LOGGER.error(e, e);
		}
	}

	/**
	 * Reads lowercased "term<TAB>syn1|syn2" lines into concepts carrying only a class name and the
	 * given id, with no concept id or name. It uses the first-key-wins rule of loadTaxonomyFile
	 * and writes clashing lines to the collision file.
	 */
	private void loadTermsForClass(String parent_name, int parent_id, File term_file, HlAnalyzer hla, Map<String, Concept> term_map, BufferedWriter collision) {
		BufferedReader reader = null;
		String line, f = null;
		String[] tokens;
		try { 
			f=term_file.getCanonicalPath();
			LOGGER.debug("loading term file " + f);
			reader = new BufferedReader (new FileReader (term_file));			
			int count =0;
			int ambi_count = 0;
			while ((line=reader.readLine())!=null) {
				line = line.trim().toLowerCase();
				if (line.equals("") || line.startsWith("#")) continue;
				tokens = tab_pattern.split(line);
				if (tokens.length<1) continue;
				
				String term = tokens[0];
				String norm_term = hla.normalizeString(term);					
				//ignore empty term
				if (norm_term.length()==0) continue;
				if (term_map.containsKey(norm_term)) {
					collision.write(line+"\n");
					ambi_count++;				
				}
				else {
					Concept con = new Concept(term);
					con.setClassName(parent_name);
					con.setClassId(parent_id);			
					term_map.put(norm_term, con);
					count++;
					
					if (tokens.length>1 && tokens[1].length()>0) {
						//split synonyms by bar
						String[] syns =bar_pattern.split(tokens[1]);
						for (String syn:syns) {						
							String norm_syn = hla.normalizeString(syn);
							if (norm_syn.length()>0) {
								if (term_map.containsKey(norm_syn)) {
									collision.write(line+"\n");
									 ambi_count++;
								} else {
									term_map.put(norm_syn, con);	
									 count++;
								}
							}
						}
					}		
				}
			}// end of reading file
			
			reader.close();
			
			LOGGER.info("loaded class=" + parent_name + " terms=" + count + " ambiguous=" + ambi_count);
		}
		catch (Exception e) {
			LOGGER.error("error in loading file: " + f + "; " + e, e);
		}	
	}
}
