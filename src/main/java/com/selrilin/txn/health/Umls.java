/*
 * Loads lookup tables for a UMLS-based health taxonomy and can trigger a rebuild of the concept
 * file. The constructor reads config paths and fills two static maps: relation codes from a
 * tab-separated file, and CUI-to-concept-id pairs from the database. It also creates a UmlsConMap.
 * The static lookups read those maps, so they give empty or default answers until an instance has
 * been constructed.
 */
package com.selrilin.txn.health;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Umls {

	private static final Logger LOGGER = Logger.getLogger(Umls.class);
	/**
	 * Compiled once and shared with UmlsConMap for splitting pipe-, whitespace- and tab-separated
	 * lines.
	 */
	public static Pattern PTN_BAR = Pattern.compile("\\|");
	public static Pattern PTN_SPACES = Pattern.compile("\\s+");
	public static Pattern PTN_TAB = Pattern.compile("\\t");
	public static final String MRREL = "META/MRREL.RRF";
	/**
	 * Replaced whole each time a Umls is constructed and read by getHlRelNumber.
	 */
	private static Map<String,String> relCodes = new HashMap<String,String>();
	public static final String REL_CHD = "CHD";
	public static final String REL_PAR = "PAR";
	private static Map<String,String> cuiImuidMap = new HashMap<String,String>();

	private File srcDir;
	private File dataDir;

	private UmlsConMap conMap;

	public Umls() {
		this.srcDir = new File(Config.getConfig("qe-txn").getValue("umls_src_dir"));
		this.dataDir = new File(Config.getConfig("qe-txn").getValue("umls_data_dir"));
		String rf = Config.getConfig("qe-txn").getValue("umls_rel_code_file");
		File relfile = new File(dataDir,rf);
		// Both static maps are reassigned here, so building another instance reloads them for
		// every caller.
		relCodes = loadRelCodes(relfile);
		cuiImuidMap = loadCuiToImuidMap();
		conMap = new UmlsConMap();
	}

	public UmlsConMap getUmlsConceptMap() {
		return conMap;
	}
	
	public void createUmlsConceptMap() {
		conMap = new UmlsConMap();
		conMap.recreateCompleteMap();
	}
	
	public static boolean isInHlTaxonomy(String cui) {
		return cuiImuidMap.containsKey(cui);
	}

	public static Map<String,String> getCuiImuidMap() {
		return cuiImuidMap;
	}

	/**
	 * A code missing from the table falls back to "2"; with a table line "5\tCHD", "CHD" gives "5"
	 * and "XYZ" gives "2".
	 */
	public static String getHlRelNumber(String umls_code) {
		if (relCodes.containsKey(umls_code))
			return relCodes.get(umls_code);
		else
			return String.valueOf(2);
	}

	public static Map<String, String> loadRelCodes(File file) {
	Map<String, String> map = new HashMap<String,String>();
		try {
			LOGGER.debug("loading rel codes: " + file.getCanonicalPath());
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			// Column 1 is the key and column 0 the value. Lines without a tab are skipped, and a
			// repeated key keeps the later value. On an exception, the entries read so far are
			// returned.
			while ((line = reader.readLine()) != null) {
				String[] tokens = PTN_TAB.split(line);
				if (tokens.length>1)
					map.put(tokens[1].trim(),tokens[0].trim());
			}
			reader.close();
			LOGGER.debug("rel codes=" + map.size());
		} catch(Exception e) {
			LOGGER.error(e, e);
		}
		return map;
	}

	public static Set<String> loadCuis(File src_file) {
		Set<String> cuis = new HashSet<String>();
		try {
			LOGGER.debug("loading selected concepts: " + src_file.getCanonicalPath());
			BufferedReader reader = new BufferedReader(new FileReader(src_file));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] tokens = PTN_TAB.split(line);
				// Only the first tab-separated column is kept, so "C0000001\textra" adds
				// "C0000001", and repeats collapse in the set.
				if (tokens.length>0) {
					String cui = tokens[0].trim();
					if (! cuis.contains(cui))
						cuis.add(cui);
				}
			}
			reader.close();
			LOGGER.debug("unique concepts=" + cuis.size());
		} catch(Exception e) {
			LOGGER.error(e, e);
		}
		return cuis;
	}

	public static Map<String,String> loadCuiToImuidMap() {
		Map<String,String> map = new HashMap<String,String>();
		String dbcf = Config.getConfig("qe").getValue("database_cf");
		int cache_size = Config.getConfig("qe").getValueAsInt("statement_cache_size", 10000);
		//get db connection
		Connection dbConn = Utils.getDB(Config.getConfig(dbcf));
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// Keys are external ids and values are concept ids, and a repeated external id keeps
			// the last row. Failures are logged, and whatever was read is returned.
			String sql = "select external_concept_id, concept_id from concept_external where taxonomy_id = 1";
			LOGGER.debug(sql);
			ps = dbConn.prepareStatement(sql);
			rs = ps.executeQuery();
			rs.setFetchSize(cache_size);
			while (rs.next()) {
				map.put(rs.getString(1),rs.getString(2));
			}
			rs.close();
			ps.close();
			LOGGER.info("loaded CUI to imuid mapping:" + map.size());
		} catch (Exception e) {
			LOGGER.error(e,e);
		}
		return map;
	}

	public static void main(String[] args) {
		String usage = "usage: Umls  [-map -top] \n";

		Umls umls = new Umls();
	
		// Both lookups are already loaded before any argument is read. Each "-map" rebuilds the
		// concept file, and any other argument prints usage.
		for (int i=0; i<args.length; i++) {
            String arg = args[i];
            if (arg.equals("-map")) {
				umls.createUmlsConceptMap();
			} else {
				System.err.println(usage);
			}
		}
	}
}
