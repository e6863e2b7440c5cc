/*
 * Builds the doctor lookup files from a database and loads them back into caller-supplied maps.
 * createMaps, started by main with -create, first fills inxHlSpecialtiesMap from a specialty
 * query, then reads provider rows to write the doctor and location files while filling nameMap and
 * hlspCityMap in memory. It then runs a term query to record which doctor name keys also occur as
 * ordinary terms, and writes the name, ambiguous-name and specialty/city files. That order
 * matters: provider rows are matched against the specialty map, and term matching looks up nameMap
 * keys. The public load methods read those tab-separated files back, and max caps how many records
 * are read or written.
 */
package com.selrilin.query.mapping.dr;

import com.selrilin.query.Utils;
import com.selrilin.query.kb.LocationAnalyzer;
import com.selrilin.query.kb.LocationTaxon;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Build and load mappings between doctor names and concept IDs. Also map
 * specialty/city keys onto doctor IDs.
 *
 */
public class DrNameMapBuilder {
	private static final Logger LOGGER = Logger.getLogger(DrNameMapBuilder.class);
	
	/** tab separated format in map files */
	public static Pattern tab_pattern = Pattern.compile("\\t");

	/** max number of records to load */
	private int max = Integer.MAX_VALUE;
	/**
	 * Used as the JDBC fetch size hint on every result set; overridable with statement_cache_size.
	 */
	private int cache_size = 10000;
	
	/**
	 * One instance normalizes both the doctor name keys and the terms in findAmbiguousNames, so
	 * the two sides compare in the same form.
	 */
	private DrNormalizer normalizer;
	
	/** tab deliminted: providerid name1 name2 name3 city state zip specialtyid */
	private File drFile;

	/** tab deliminted: name, concept ID list */
	private File nameFile;
	/** ambiguous name list */
	private File ambiNameFile;
	/** tab deliminted: hlSpecialtyId|city, concept ID list */
	private File speCityFile;
	/** city, state, zip list */
	private File locFile;
	
	/** ingenix specialty ID to hl specialty concept IDs */
	Map<Integer, Set<Integer>> inxHlSpecialtiesMap = new HashMap<Integer, Set<Integer>>();

	/** doctor names */
	Map<String, Set<Integer>> nameMap = new HashMap<String, Set<Integer>>();
	/** ambiguous doctor names shared with synonyms */
	Set<String> ambiNames = new HashSet<String>();
	/** specialty/city to doctor map. Specialty is based on HL underlying data (not Ingenix ID).
	 * key is "specialtyId|cityName".
	 */
	Map<String, Set<Integer>> hlspCityMap = new HashMap<String, Set<Integer>>();
	
	/** reads limits and file locations from the qe config */
	public DrNameMapBuilder() {
		Config config = Config.getConfig("qe");
		
		// The default Integer.MAX_VALUE means no cap unless tx_doctor_max is set.
		max = config.getValueAsInt("tx_doctor_max", max);
		cache_size = config.getValueAsInt("statement_cache_size", cache_size);
		
		normalizer = new DrNormalizer();
		
		File kbdir = new File(config.getValue("kb_dir"));
		
		// Each file setting is optional and resolved under kb_dir; an unset key leaves its File
		// null, and the matching load method then returns without touching the map.
		String dr_file = config.getValue("tx_doctor_file");
		if(dr_file != null)
			drFile = new File(kbdir, dr_file);

		String name_file = config.getValue("tx_doctor_name_file");
		if(name_file != null) 
			nameFile = new File(kbdir, name_file);

		String ambiname_file = config.getValue("tx_doctor_ambi_name_file");
		if(ambiname_file != null) 
			ambiNameFile = new File(kbdir, ambiname_file);

		String sp_city_file = config.getValue("tx_doctor_specialty_city_file");
		if(sp_city_file != null)
			speCityFile = new File(kbdir, sp_city_file);

		String loc_file = config.getValue("tx_doctor_location_file");
		if(loc_file != null)
			locFile = new File(kbdir, loc_file);

	}

	/**
	 * Loads normalized name to doctor ID maps.
	 * @param map map to fill
	 */
	public void loadNameMap(Map<String, Set<Integer>> map) {
		// Each line of nameFile holds a normalized name followed by its doctor IDs, all
		// tab-separated.
		loadNameMap(nameFile, map);
		
		LOGGER.info("loaded doctor name-concept map: " + map.size());
	}

	/**
	 * Loads specialty/city key to doctor ID maps.
	 * @param map map to fill
	 */
	public void loadSpecialtyCityMap(Map<String, Set<Integer>> map) {
		loadNameMap(speCityFile, map);
		
		LOGGER.info("loaded specialty/city to doc concept map: " + map.size());
	}

	/**
	 * @param file file to load
	 * @param map map to fill
	 */
	private void loadNameMap(File file, Map<String, Set<Integer>> map) {
		// A missing or unconfigured file leaves the map unchanged and logs nothing.
		if(file == null || !file.exists())
			return;
		
		try {
			long time0 = System.currentTimeMillis();
			long mem0 = Runtime.getRuntime().freeMemory();
			int count = 0;
			
			BufferedReader reader = new BufferedReader(new FileReader(file), 16384);
			String line;
			while((line = reader.readLine()) != null) {
				String[] tokens = tab_pattern.split(line);
				// Lines holding only a key are skipped; a non-numeric ID throws, and the outer
				// catch ends the whole load, keeping the entries read so far.
				if(tokens.length <= 1)
					continue;
				
				Set<Integer> set = new HashSet<Integer>();
				for(int i = 1; i < tokens.length; i++)
					set.add(Integer.parseInt(tokens[i]));
				// For a duplicate key the later line replaces the earlier set. For example, "john
				// smith\t12\t40" stores "john smith" -> {12, 40}.
				map.put(tokens[0], set);
				
				count++;
				// count rises before this check, so exactly max entries are kept when the file has
				// more.
				if(count == max)
					break;
				
				if(count % 100000 == 0) {
					long time = System.currentTimeMillis() - time0;
					// mem is the change in free heap since the start, so it can be negative when
					// memory was used.
					long mem = Runtime.getRuntime().freeMemory() - mem0;
					LOGGER.info("  count=" + count + " time=" + (time / 1000) + "s" + " mem=" + (mem / 1000) + "k");
				}
			}
			reader.close();
			
		} catch(Exception e) {
			LOGGER.error("error: " + e, e);
		}
	}

	/**
	 * Loads ambiguous name list.
	 * @param set set to fill
	 */
	public void loadAmbiguousName(Set<String> set) {
		if(ambiNameFile == null || !ambiNameFile.exists())
			return;
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(ambiNameFile), 16384);
			String line;
			while((line = reader.readLine()) != null) {
                line = line.trim();
				// One name per line; lines that are blank after trimming are ignored.
				if(line.length() > 0) {
                    set.add(line);
                }
			}
			reader.close();
		} catch(Exception e) {
			LOGGER.error("error: " + e, e);
		}
		LOGGER.info("loaded ambiguous names: " + set.size());
	}

	/**
	 * @param map map to fill
	 */
	public void loadDrMap(Map<Integer, DrNode> map) {
		if(drFile == null || !drFile.exists())
			return;
		
		try {
			long time0 = System.currentTimeMillis();
			long mem0 = Runtime.getRuntime().freeMemory();
			int count = 0;
			
			BufferedReader reader = new BufferedReader(new FileReader(drFile), 16384);
			String line;
			while((line = reader.readLine()) != null) {
				// Unlike loadNameMap, errors are caught per line, so a line with fewer than eight
				// fields or a non-numeric id, zip or specialty is dropped and reading continues.
				try {
					String[] tokens = tab_pattern.split(line);
					int id = Integer.parseInt(tokens[0]);
					DrNode dr = new DrNode(id);
					dr.setFirstName(tokens[1]);
					dr.setMiddleName(tokens[2]);
					dr.setLastName(tokens[3]);
					dr.setCity(tokens[4]);
					dr.setState(tokens[5]);
					dr.setZip(Integer.parseInt(tokens[6]));
					dr.setIngSpecialtyId(Integer.parseInt(tokens[7]));
					
					// A repeated id replaces the earlier node.
					map.put(id, dr);
					
					count++;
					if(count == max)
						break;
					
					if(count % 100000 == 0) {
						long time = System.currentTimeMillis() - time0;
						long mem = Runtime.getRuntime().freeMemory() - mem0;
						LOGGER.info("  count=" + count + " time=" + (time / 1000) + "s" + " mem=" + (mem / 1000) + "k");
					}
				} catch(Exception e) {
					// skip malformed lines
				}
			}
			reader.close();
			
		} catch(Exception e) {
			LOGGER.error("error: " + e, e);
		}
		
		LOGGER.info("loaded doctors: " + map.size());
	}

	/** 
	 * Builds name map and writes to name file.
	 * Loads data directly from database.
	 * Requires that concept_display, sty et al are populated.
	 */
	public void createMaps() {
		Config config = Config.getConfig("qe");
		String dbcf = config.getValue("database_cf");
		// database_cf names the config that supplies database settings; "qe" reuses the config
		// already loaded. In both branches buildMap runs before findAmbiguousNames.
		if("qe".equals(dbcf)) {
			buildMap(config);
			findAmbiguousNames(config);
		} else {
			buildMap(Config.getConfig(dbcf));
			findAmbiguousNames(Config.getConfig(dbcf));
		}
		
		// Only the three output files whose settings are present are written; drFile and locFile
		// are written earlier, inside loadIngDoctors.
		if(nameFile != null)
			writeNameMap(nameMap, nameFile);

		if(ambiNameFile != null) 
			writeAmbiguousNames(ambiNames, ambiNameFile);
		
		if(speCityFile != null)
			writeNameMap(hlspCityMap, speCityFile);
	}

	/** builds map from ingenix db */
	private void buildMap(Config cf) {
		LOGGER.info("building doctor name map...");
		
		// fill ingenix specialty ID to hl specialty IDs
		loadSpecialtyMapping(cf);
		
		// load ingenix doctors and map to hl specialties and cities
		loadIngDoctors(cf);
	}

	/**
	 * Fills inxHlSpecialtiesMap, from an ing_specialty ID to the set of concept IDs linked to it
	 * through concept_external taxonomy 15.
	 */
	private void loadSpecialtyMapping(Config cf) {
		Connection dbConn = Utils.getDB(cf);
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
            long time0 = System.currentTimeMillis();
            long mem0 = Runtime.getRuntime().freeMemory();
            
            // T090 Organization
            // T091 Biomedical Occupation or Discipline
			String sp_sql = "select cd.concept_id, cd.display, s.source_code, s.sty_group, ce.external_concept_id specialtyid" +
                    " from concept_external ce, concept_display cd, ing_specialty i_s, concept_sty cs, sty s" +
                    " where ce.taxonomy_id = 15 and ce.concept_id = cd.concept_id and cd.display_type_id = 1" +
                    "   and ce.external_concept_id = i_s.specialtyid and ce.concept_id = cs.concept_id and cs.sty_id = s.sty_id" +
                    "   and s.source_code in ( 'T097', 'T090', 'T091' )";
			LOGGER.debug("loading specialty mapping: " + sp_sql);
			ps = dbConn.prepareStatement(sp_sql);
			rs = ps.executeQuery();
			// Set after executeQuery, so the hint applies to rows fetched from here on.
			rs.setFetchSize(cache_size);

			int count = 0;
			while(rs.next()) {
                int sp_id = rs.getInt("specialtyid");
                int concept_id = rs.getInt("concept_id");

                String source_code = rs.getString("source_code");
                // Only T097 rows enter the map; rows of the other two selected types are still
                // counted in count, which is logged as the specialty total.
                if("T097".equals(source_code)) {
                    Set<Integer> con_ids = inxHlSpecialtiesMap.get(sp_id);
                    if(con_ids == null) {
                        con_ids = new HashSet<Integer>();
                        inxHlSpecialtiesMap.put(sp_id, con_ids);
                    }

                    con_ids.add(concept_id);
                }
				
				count++;
			}

			rs.close();
			ps.close();
			long time = System.currentTimeMillis() - time0;
			long mem = Runtime.getRuntime().freeMemory() - mem0;
			LOGGER.debug("ingenix specialty=" + inxHlSpecialtiesMap.size() 
							+ ", hl specialty=" + count
							+ " time=" + (time / 1000) + "s"
							+ " mem=" + (mem / 1000) + "k");
			
		} catch(Exception e) {
			LOGGER.error("error in loading ingenix specialty mapping: " + e, e);
		} finally {
			// Runs on failure too, so the connection is released even if the query throws.
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
	}

    /**
     * Loads ingenix doctors and places to files.
     * Caches specialty/city map. Both using HL underlying data IDs.
     */
	private void loadIngDoctors(Config dbcf) {
		Connection dbConn = Utils.getDB(dbcf);
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		long time0 = System.currentTimeMillis();
		long mem0 = Runtime.getRuntime().freeMemory();
		
		// Only the first row seen for each providerid is used; later rows with the same id are
		// skipped.
		Set<Integer> dr_set = new HashSet<Integer>();
		// One set holds city, state and zip strings together, so each distinct string is written
		// to the location file at most once, whatever its kind.
		Set<String> loc_dedup = new HashSet<String>();
		try {
			
			BufferedWriter dr_writer = new BufferedWriter(new FileWriter(drFile));
			BufferedWriter loc_writer = new BufferedWriter(new FileWriter(locFile));
			LocationAnalyzer locanalyzer = LocationTaxon.getInstance().getLocationAnalyzer();
			
			String sql = "select providerid, addressid, lastname, firstname, middlename, city, state, zip, specialtyid" +
					" from ing_prvdr_denorm";
			LOGGER.debug("loading doctors: " + sql);
			LOGGER.debug("writing doctor concept file: " + drFile.getCanonicalPath());
			LOGGER.debug("writing doctor location file: " + locFile.getCanonicalPath());
			ps = dbConn.prepareStatement(sql);
			rs = ps.executeQuery();
			rs.setFetchSize(cache_size);

			int count = 0;
			while(rs.next()) {
				int id = rs.getInt("providerid");
				if(dr_set.contains(id)) // do not over count
					continue;
				
				String lname = rs.getString("lastname");
				String fname = rs.getString("firstname");
				String mname = rs.getString("middlename");
				String city = rs.getString("city");
				String state = rs.getString("state");
				int zip = rs.getInt("zip");
				// The next write emits eight tab-separated fields in the order loadDrMap reads
				// them; a null middle name becomes an empty field so the later fields keep their
				// positions.
				int sid = rs.getInt("specialtyid");
				
				// write doctor obj
				dr_writer.write(id + "\t" + fname + "\t" + (mname == null ? "" : mname) + "\t" + lname
						+ "\t" + city + "\t" + state + "\t" + zip + "\t" + sid
						+ "\n");
				dr_set.add(id);

				// map names to IDS
				addNameMapping(fname + " " + lname, id);
				// With the first+last key above and the last-name key below, first "John", middle
				// "Paul", last "Smith" and id 7 add 7 under "john smith", "john paul smith", "john
				// p smith" and "smith" after normalization.
				if(mname != null && mname.length() > 0) {
					addNameMapping(fname + " " + mname + " " + lname, id);
					addNameMapping(fname + " " + mname.charAt(0) + " " + lname, id);
				}
				// A bare last name collects every doctor with that surname.
				addNameMapping(lname, id);
				
				// normalize city
				String norm_city = locanalyzer.normalizeString(city);

				// fill specialty/city map
				Set<Integer> hl_ids = new HashSet<Integer>();
				// A specialty absent from inxHlSpecialtiesMap leaves hl_ids empty, so the doctor
				// joins no specialty/city key; the stored set is only iterated here.
				if(inxHlSpecialtiesMap.containsKey(sid)) {
					hl_ids = inxHlSpecialtiesMap.get(sid);
				}
				
				for(Integer hl_id : hl_ids) {
					// For concept 123 and normalized city "boston" the key is "123|boston";
					// lookups must normalize the city with the same LocationAnalyzer.
					String key = toSpecialtyCityKey(hl_id, norm_city);
					Set<Integer> dr_ids = hlspCityMap.get(key);
					
					if(dr_ids == null) {
						dr_ids = new HashSet<Integer>();
						hlspCityMap.put(key, dr_ids);
					}
					
					dr_ids.add(id);
				}

				// write locations
				if(!loc_dedup.contains(city)) {
					// The location file keeps the raw city text, not norm_city.
					loc_writer.write("city\t" + city + "\n");
					loc_dedup.add(city);
				}
				if(!loc_dedup.contains(state)) {
					loc_writer.write("state\t" + state + "\n");
					loc_dedup.add(state);
				}
				if(!loc_dedup.contains(String.valueOf(zip))) {
					loc_writer.write("zip\t" + zip + "\n");
					loc_dedup.add(String.valueOf(zip));
				}
				
				count++;
				if(count % 100000 == 0) { // logging
					long mem = Runtime.getRuntime().freeMemory() - mem0;
					LOGGER.debug("  count=" + count + " mem=" + (mem / 1000) + "k");
				}
				// Checked after counting, so at most max distinct doctors are processed.
				if(count == max)
					break;
			}
			rs.close();
			ps.close();

			// The writers are closed only on this success path, which flushes their buffers.
			dr_writer.close();
			loc_writer.close();
		} catch(Exception e) {
			LOGGER.error("error in loading ingenix doctors: " + e, e);
		} finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}

		// The summary is logged even after an error, with the counts reached so far.
		long time = System.currentTimeMillis() - time0;
		long mem = Runtime.getRuntime().freeMemory() - mem0;
		LOGGER.info("doctor concepts: " + dr_set.size()
						+ ", specialty/city map=" + hlspCityMap.size()
						+ ", locs=" + loc_dedup.size()
						+ " time=" + (time / 1000) + "s" 
						+ " mem=" + (mem / 1000) + "k");
	}
	
	/**
	 * @return key for specialty/city map, based on HL specialty ID not Ingenix ID
	 */
	public static String toSpecialtyCityKey(int hl_id, String norm_city) {
		// Joins the concept specialty ID and normalized city with "|", e.g. 123 and "boston" give
		// "123|boston".
		return hl_id + "|" + norm_city;
	}

	/** maps normalized name to concept IDs */
	private void addNameMapping(String name, Integer id) {
		String norm = normalizer.normalizeDrName(name);
		// Names that normalize to an empty string are dropped.
		if(norm.length() > 0) {
			// Each name key holds a set, so adding the same id twice has no effect.
			if(nameMap.containsKey(norm)) {
				nameMap.get(norm).add(id);
			} else {
				Set<Integer> idset = new HashSet<Integer>();
				idset.add(id);
				nameMap.put(norm, idset);
			}
		}
	}

	/** write name map to disk, name to IDs */
	private void writeNameMap(Map<String, Set<Integer>> map, File file) {
		try {
			LOGGER.info("writing map to " + file.getCanonicalPath());
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));

			Set<String> keys = map.keySet();
			// One line per key: the key, then a tab before each ID, in HashMap order; loadNameMap
			// reads this same layout.
			for(String key : keys) {
				StringBuffer line = new StringBuffer();
				line.append(key);

				Set<Integer> values = map.get(key);
				for(Integer value : values) {
					line.append("\t" + value);
				}
				writer.write(line + "\n");
			}
			writer.close();
		} catch(Exception e) {
			LOGGER.error("error in writing map; " + e, e);
		}
	}

	/**
	 * Finds ambiguous names with the normal TX terms. Intersects with dr names.
	 * Requires this map to be built before, dr names exist
	 */
	private void findAmbiguousNames(Config dbcf) {
		Connection dbConn = Utils.getDB(dbcf);
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// The query text always comes from the qe config even when dbcf points elsewhere; only
			// its second column is read as the term.
			String sql = Config.getConfig("qe").getValue("tx_sql_terms");
			LOGGER.debug(sql);
			ps = dbConn.prepareStatement(sql);
			rs = ps.executeQuery();
			rs.setFetchSize(cache_size);
	
			while(rs.next()) {
				String term = rs.getString(2);
	
				String norm_term = normalizer.normalizeDrName(term);
                // Only terms whose normalized form is already a doctor name key are recorded, so
                // nameMap must be filled first.
                if(nameMap.containsKey(norm_term)) {
                    ambiNames.add(norm_term);
                }
			}

			LOGGER.info("ambiguous names=" + ambiNames.size());
		} catch(Exception e) {
			LOGGER.error("error in analyzing synonyms in database; " + e, e);
		} finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
	}

	private void writeAmbiguousNames(Set<String> names, File file) {
		try {
			LOGGER.info("writing ambiguous names to " + file.getCanonicalPath());
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			 
			// One name per line, the layout loadAmbiguousName reads.
			for(String name : names) {
				writer.write(name + "\n");
			}
			writer.close();
		} catch(Exception e) {
			LOGGER.error("error in writing names; " + e, e);
		}
	}
	
	public static void main(String[] args) {
		String usage = "usage: DrNameMap [-create]\n" 
			+ "-create      to create dr name map file"
			+ "\n";
		try {
			// Runs before createMaps, which calls LocationTaxon.getInstance() in loadIngDoctors.
			LocationTaxon.init();
			DrNameMapBuilder map = new DrNameMapBuilder();
			
			for(int i = 0; i < args.length; i++) {
				// Each -create runs createMaps again; the builder's maps are not cleared between
				// runs.
				if(args[i].equals("-create"))
					map.createMaps();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println(usage);
		}
	}
}
