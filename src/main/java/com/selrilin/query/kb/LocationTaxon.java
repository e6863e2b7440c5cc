/*
 * Builds two in-memory lookup tables of place names at startup and answers lookups against them
 * with copies of the stored concepts. The private constructor reads the knowledge-base directories
 * from the "qe" config and calls buildTaxon. buildTaxon fills stateConMap from the state file, and
 * termConMap from the county, city, zip and country files plus a doctor location file. init must
 * run before getInstance, which returns null until then. Lookups take either an already-normalized
 * key or raw text passed through the same LocationAnalyzer used when loading.
 */
package com.selrilin.query.kb;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * special taxonomy to handle location
 */
public class LocationTaxon {

	private static final Logger LOGGER = Logger.getLogger(LocationTaxon.class);
	/**
	 * Splits the synonym column of a term file; each bar-separated synonym becomes another key for
	 * the same concept.
	 */
	public static Pattern bar_pattern = Pattern.compile("\\|");
	public static Pattern tab_pattern = Pattern.compile("\\t");
	
	private String kbdir;
	private File nhdir;
	private Map<String, Concept> termConMap = new HashMap<String, Concept>(); // term map of normalized_term -> generic concepts
	private Map<String, Concept> stateConMap = new HashMap<String, Concept>(); // term map of normalized_term -> state concepts
	private LocationAnalyzer locAnalyzer;
	
	private static LocationTaxon _instance;
	
	private LocationTaxon() {
		// Failures are only logged, so the instance still exists with whatever entries were loaded
		// before the error, possibly none.
		try {
			Config config=Config.getConfig("qe");
			
			kbdir=config.getValue("kb_dir");
			nhdir = new File(kbdir, config.getValue("tx_nh_subdir"));	
			
			locAnalyzer = new LocationAnalyzer();
			
			buildTaxon();
		} catch (Exception e) {
			LOGGER.error("failed to init term taxonomy: " + e, e);
		}				
	}
	
	/**
	 * Later calls keep the first instance, so the files are read only once per process.
	 */
	public static void init() {
		if (_instance==null) {
			_instance = new LocationTaxon();		
		}
	}
	
	public static LocationTaxon getInstance() {		
		return _instance;
	}
	
	public LocationAnalyzer getLocationAnalyzer() {
		return locAnalyzer;
	}
	
	/**
	 * No normalization is applied here, so the key must have been built by the same
	 * LocationAnalyzer used when loading.
	 */
	public boolean hasConceptForNormalizedTerm(String norm_term) {
		if (norm_term==null) return false;
		return termConMap.containsKey(norm_term) || stateConMap.containsKey(norm_term);
	}
	
	/**
	 * The state map is checked first here, whereas getConcept checks the generic map first, so a
	 * key present in both maps yields the state concept here and the generic one there.
	 */
	public Concept getConceptForNormalizedTerm(String norm_term) {
		if (norm_term!=null) {
			Concept con = stateConMap.get(norm_term);
			if (con==null) {
				con = termConMap.get(norm_term);
			}
			if (con!=null) {
				return con.clone();
			}
		}
		
		return null;
	}

	/**
	 * look up location terms with raw term
	 * @param term a raw text string, normalized before the lookup.
	 */
	public Concept getConcept(String term) {
		if (term!=null) {
			try {
				String norm_term = locAnalyzer.normalizeString(term);
				Concept con = termConMap.get(norm_term);
				if (con==null) {
					con = stateConMap.get(norm_term);
				}
				if (con==null) {
					return null;
				}
				else {
					// the concept could be shared, so make a clone first
					return con.clone();
				}
			}
			catch (Exception e) {
				LOGGER.error(e + "; error in looking up location term: " + term, e);
				return null;
			}
		}
		return null;
	}
	
	public boolean hasStateConceptForNormalizedTerm(String norm_term) {
		if (norm_term==null) return false;
		return stateConMap.containsKey(norm_term);
	}
	
	public Concept getStateConceptForNormalizedTerm(String norm_term) {
		if (norm_term!=null) {
			Concept con = stateConMap.get(norm_term);
			if (con!=null) { 
				return con.clone();
			}
		}
		return null;
	}
	
	/**
	 * Only termConMap is searched, and a key belongs to whichever class loaded it first; a name
	 * loaded first from the county file returns null here even when the city file also lists it.
	 */
	public Concept getCityConceptForNormalizedTerm(String norm_term) {
		if (norm_term!=null) {
			Concept con = termConMap.get(norm_term);
			if (con!=null) {
				if (con.isCity()) {
					return con.clone();
				}
			}
		}
		return null;
	}	
	
	public Concept getCountyConceptForNormalizedTerm(String norm_term) {
		if (norm_term!=null) {
			Concept con = termConMap.get(norm_term);
			if (con!=null) {
				if (con.isCounty()) {
					return con.clone();
				}
			}
		}
		return null;
	}	
	
	public Concept getZipcodeConceptForNormalizedTerm(String norm_term) {
		if (norm_term!=null) {
			Concept con = termConMap.get(norm_term);
			if (con!=null) {
				if (con.isZipcode()) {
					return con.clone();
				}
			}
		}
		return null;
	}
	
	/**
	 * Load order decides which class owns a shared name, because neither loader replaces an
	 * existing key: county before city, city before zip, zip before country, and the doctor file
	 * only fills keys still free. States live in their own map, so they never clash with the
	 * others. A missing config key or file is skipped silently.
	 */
	private void buildTaxon() {	 
		// load state file
		String state=Config.getConfig("qe").getValue("tx_nh_state_file");
		if (state!=null) {
			File file=new File (nhdir, state);
			if (file.exists()) {
				loadTermsForClass("state", 16, file, locAnalyzer, stateConMap);
			}	
		}
		
		//load county file
		String county=Config.getConfig("qe").getValue("tx_nh_county_file");
		if (county!=null) {
			File file=new File (nhdir, county);
			if (file.exists()) {
				loadTermsForClass("county", 37, file, locAnalyzer, termConMap);
			}	
		}
		
		//load city file
		String city=Config.getConfig("qe").getValue("tx_nh_city_file");
		if (city!=null) {
			File file=new File (nhdir, city);
			if (file.exists()) {
				loadTermsForClass("city", 17, file, locAnalyzer, termConMap);
			}	
		}
		
		//load zip file
		String zip=Config.getConfig("qe").getValue("tx_nh_zip_file");
		if (zip!=null) {
			File file=new File (nhdir, zip);
			if (file.exists()) {
				loadTermsForClass("zip", 15, file, locAnalyzer, termConMap);
			}	
		}
					
		//load country file
		String country=Config.getConfig("qe").getValue("tx_nh_country_file");
		if (country!=null) {
			File file=new File (nhdir, country);
			if (file.exists()) {
				loadTermsForClass("country", 24, file, locAnalyzer, termConMap);
			}	
		}
		
		// load doctor location file
		String doc_location=Config.getConfig("qe").getValue("tx_doctor_location_file");
		if (doc_location!=null) {			
			// Unlike the other files, which sit under nhdir, this one is resolved against kbdir
			// itself.
			File file=new File (kbdir, doc_location);
			if (file.exists()) {
				loadDoctorLocations(file);
			}
		}
		
		// Counts map keys, so each synonym adds one; a concept reachable by three names counts
		// three times.
		int count = termConMap.size() + stateConMap.size();
		LOGGER.info("location concepts=" + count);		
	}

	/**
	 * Reads lines of the form "term<TAB>syn1|syn2", lowercasing the whole line first, then
	 * normalizes the term and each synonym into keys that all point to one shared Concept. A key
	 * already present keeps its old concept and is counted as ambiguous; when the headword is a
	 * duplicate, its synonyms are skipped too. For example, "new york\tny|nyc" adds up to three
	 * keys for one concept. An exception stops the file but leaves earlier entries in place.
	 */
	private void loadTermsForClass(String parent_name, int parent_id, File term_file, LocationAnalyzer hla, Map<String, Concept> term_map) {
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
				
				String term = tokens[0].trim();
				String norm_term = hla.normalizeString(term);					
				//ignore empty term
				if (norm_term.length()==0) continue;
				if (term_map.containsKey(norm_term)) {
					ambi_count++;				
				}
				else {
					Concept con = new Concept(term);
					con.setConceptName(term);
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
									 LOGGER.debug("ambiguous: "+ norm_syn + "\t" + line);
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
	
	// load doctor locations with concept types, the concept type determines
	// which map (state or generic) that the location term is loaded into.
	private void loadDoctorLocations(File file) {
		BufferedReader reader = null;
		String line, f = null;
		String[] tokens;
		try { 
			f=file.getCanonicalPath();
			LOGGER.debug("loading doctor location file " + f);
			reader = new BufferedReader(new FileReader (file));	
			while ((line=reader.readLine())!=null) {
				line = line.trim();
				tokens = tab_pattern.split(line);
				// Each line is "type<TAB>term"; only city, state and zip are used, and other types
				// or one-column lines are ignored. Unlike loadTermsForClass, lines are not
				// lowercased here.
				if (tokens.length>1) {
					if ("city".equals(tokens[0])){
						addTerm(tokens[1], "city", 17, termConMap, true);
					} else if ("state".equals(tokens[0])){
						addTerm(tokens[1], "state", 16, stateConMap, true);
					} else if ("zip".equals(tokens[0])) {//does not need normalizing
						addTerm(tokens[1], "zip", 15, termConMap, false);
					}
				} // end if
			} //end while
			
			reader.close();
		} catch (Exception e) {			
			LOGGER.error("error in loading file: " + f + "; " + e, e);
		}
	}
	
	/**
	 * Adds one term with no synonyms; the concept gets only a class name and id, not a concept
	 * name. An existing key is left as it is, so doctor locations never override earlier files.
	 * With tonorm false the raw term is the key and matches only identical input.
	 */
	private void addTerm(String term, String parent_name, int parent_id, Map<String, Concept> term_map, boolean tonorm) {
		try {
			String norm_term;
			if (tonorm) {
				norm_term = locAnalyzer.normalizeString(term);
			} else {
				norm_term = term;
			}
			
			if (norm_term.length()>0 && !term_map.containsKey(norm_term)) {
				Concept con = new Concept(term);
				con.setClassName(parent_name);
				con.setClassId(parent_id);	
				term_map.put(norm_term, con);
			}
		}
		catch (Exception e) {
			LOGGER.error(e, e);
		}	
	}
}
