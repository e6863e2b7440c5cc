/*
 * Static helpers shared by the query code. They read the primary language id from a configuration
 * selected by the taxonomy system property, write a version file, fetch a pooled database
 * connection, read and split text, join strings, delete a directory one level deep, and serialize
 * a HealthConceptMapper into a Jackson JSON tree. Most helpers log failures and return a default
 * value instead of throwing.
 */
package com.selrilin.query;

import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.HealthConceptRelation;
import com.selrilin.query.kb.HealthConceptRelations;
import com.selrilin.query.mapping.dr.DrConcept;
import com.selrilin.query.mapping.dr.DrMapper;
import com.selrilin.util.Config;
import com.selrilin.util.db.DBConnectionManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Utils {
	private static final Logger LOGGER = Logger.getLogger(Utils.class);
	public static final int ENGLISH_LNG_ID = 1;
	public static final int AUSTRALIAN_LNG_ID = 4;
	public static final int FRENCH_LNG_ID = 5;

	/**
	 * Eight digits, year then month then day, used as the first line of the version file.
	 */
	public static final SimpleDateFormat sdf_version = new SimpleDateFormat(
			"yyyyMMdd");

	public static String getTaxonomyCode() {
		return System.getProperty("taxonomy");
	}

	/**
	 * With taxonomy property "abc" the settings come from config "qe-abc", otherwise from "qe";
	 * lng_id defaults to 1 in both cases.
	 */
	public static int getPrimaryLanguageId() {
		String taxon = getTaxonomyCode();
		if (getTaxonomyCode() != null) {
			return Config.getConfig("qe-" + taxon).getValueAsInt("lng_id", 1);
		}
		return Config.getConfig("qe").getValueAsInt("lng_id", 1);
	}

	// writes the current date followed by the system properties
	public static void updateQEKBVersionFile(File version_file) {
		try {
			String date = sdf_version.format(Calendar.getInstance().getTime());
			// Overwrites the file. Properties.store then adds a timestamp comment line and one
			// key=value line for each system property after the date.
			BufferedWriter writer = new BufferedWriter(
					new FileWriter(version_file));
			writer.write(date + "\n");
			System.getProperties().store(writer, null);
			writer.close();
			LOGGER.info("new QEKB version: " + date);
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}

	public static Connection getDB(Config config) {
		return getDB(config, false);
	}

	/**
	 * Returns a connection from DBConnectionManager, or null after logging when that throws
	 * SQLException, so callers must check for null.
	 */
	public static Connection getDB(Config config, boolean info) {
		Connection dbConn = null;
		try {
			dbConn = DBConnectionManager.getConnection();
		} catch (SQLException se) {
			LOGGER.error("failed to connect to db; " + se, se);
		}

		return dbConn;
	}

	public static String readTextAsString(File file) {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed and joined with single spaces, leaving a trailing space: " a
				// \nb" gives "a b ".
				sb.append(line.trim() + " ");
			}
			reader.close();
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
		return sb.toString();
	}

	public static List<String> readTextAsStringList(File file) {
		List<String> list = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				list.add(line.trim());
			}
			reader.close();
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
		return list;
	}

	public static List<String> textToStringList(String text) {
		List<String> list = new ArrayList<String>();
		if (text != null) {
			try {
				// Runs of CR and LF count as one break, so blank lines disappear: "a\r\n\r\nb"
				// gives [a, b]. A leading newline gives an empty first element, and "" gives [""].
				// The list from Arrays.asList has a fixed size.
				String[] lines = text.split("[\\r\\n]+");
				list = Arrays.asList(lines);
			} catch (Exception e) {
				LOGGER.error(e, e);
			}
		}
		return list;
	}

	public static String catStrings(List<String> set, String sep) {
		StringBuffer sb = new StringBuffer();
		for (String s : set) {
			// The separator is skipped while the buffer is empty, so leading empty strings add no
			// separator: ["", "x"] with "|" gives "x".
			if (sb.length() == 0) {
				sb.append(s);
			} else {
				sb.append(sep + s);
			}
		}
		return sb.toString();
	}

	public static String catStrings(Set<String> set, String sep) {
		// The element order follows the set's iteration order.
		return catStrings(new ArrayList<String>(set), sep);
	}

	public static void printJdomDoc(Document doc) throws Exception {
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		out.output(doc, System.out);
	}

	public static boolean deleteDir(File dir) {
		boolean ok = true;
		if (dir != null) {
			// Only direct children are deleted. A non-empty subdirectory fails to delete, which
			// makes the result false and leaves dir itself in place.
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				for (File f : files) {
					if (!f.delete()) {
						ok = false;
					}
				}
			}
			if (!dir.delete()) {
				ok = false;
			}
		}
		return ok;
	}
	
	public static String convertHealthConceptMapperToJson(HealthConceptMapper hcmapper) {
		String json = "";
		try {
			ObjectMapper obj_mapper = new ObjectMapper();
			ObjectNode root = obj_mapper.createObjectNode();
			// A null mapper yields {"code":"0"}; otherwise code is "200". On any exception json
			// keeps its initial "" and the error is logged only at debug level.
			if (hcmapper == null) {
				root.put("code", "0");
				json = obj_mapper.writeValueAsString(root);
			} else {
				root.put("code", "200");
				root.put("query", hcmapper.getQuery());
				root.put("full_match", hcmapper.isFullMatch());
				root.put("unique_full_match", hcmapper.isUniqueFullMatch());
				ObjectNode hcs_obj = root.putObject("health_concepts");

				List<MappedHealthConcept> mhcs = hcmapper
						.getMappedHealthConcepts();
				for (MappedHealthConcept mhc : mhcs) {
					// Concepts are keyed by imuid; a repeated imuid replaces the earlier object.
					ObjectNode hc_obj = hcs_obj.putObject(mhc.getImuid());
					hc_obj.put("cfn", mhc.getCFN());
					hc_obj.put("stys", catStrings(mhc.getSemanticTypeCodes(),
							"|"));
					hc_obj.put("sty_group", mhc.getStyGroup());
					hc_obj.put("excluded_index", mhc.isExcludedFromIndex());
					hc_obj.put("excluded_healthstat",
							mhc.isConceptExcludedFromHealthStat());
					hc_obj.put("synonyms", catStrings(mhc.getSynonyms(), "|"));

					ObjectNode rels_obj = hc_obj.putObject("relations");
					HealthConceptRelations rels = mhc.getRelations();
					if (rels != null) {
						Map<String, List<HealthConceptRelation>> map = rels
								.getRelationMap();
						List<String> rel_ids = new ArrayList<String>(map
								.keySet());
						for (String rel_id : rel_ids) {
							List<HealthConceptRelation> hcr_list = map
									.get(rel_id);
							// Relation types with empty lists are left out, and related concepts
							// that are null are skipped; each related concept maps its imuid to
							// its CFN.
							if (hcr_list.size() > 0) {
								ObjectNode rel_node = rels_obj
										.putObject(rel_id);
								for (HealthConceptRelation hcr : hcr_list) {
									HealthConcept hc = hcr
											.getRelatedConcept();
									if (hc != null)
										rel_node.put(hc.getImuid(), hc.getCFN());
								}
							}
						}
					}
				}

				ObjectNode drs_obj = root.putObject("doctor_mapper");
				DrMapper drmapper = hcmapper.getDrMapper();
				if (drmapper != null) {
					List<DrConcept> drs = drmapper.getConcepts();
					for (DrConcept dr : drs) {
						// Doctors are keyed by their numeric id turned into a string; specialties
						// form a JSON array in list order.
						ObjectNode dr_obj = drs_obj.putObject(dr.getId() + "");
						dr_obj.put("fname", dr.getFirstName());
						dr_obj.put("mname", dr.getMiddleName());
						dr_obj.put("lname", dr.getLastName());
						dr_obj.put("city", dr.getCity());
						dr_obj.put("state", dr.getState());
						dr_obj.put("zip", dr.getZip());
						ArrayNode dr_spec_obj = dr_obj
								.putArray("specialties");
						for (String spec : dr.getSpecialtyNames()) {
							dr_spec_obj.add(spec);
						}
					}
				}
				json = obj_mapper.writeValueAsString(root);
				if (LOGGER.isDebugEnabled())
					LOGGER.debug(json);
			}
		} catch (Exception e) {
			LOGGER.debug(e);
		}
		return json;
	}
}
