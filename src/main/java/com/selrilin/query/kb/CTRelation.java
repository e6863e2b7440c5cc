/*
 * Defines integer ids for concept relations and concept classes, and builds lookup tables from
 * them when the class loads. A static initializer queries the concept_rela table once. It fills
 * RELA_NAME_MAP with the name of each forward id and of its reverse id (forward plus 1000), and
 * RELA_ID_REV_MAP with forward-to-reverse pairs. Later static blocks turn the constant arrays into
 * string-keyed maps and sets that the public getters read: class name to id, class to its relation
 * ids, special term classes, and class priority. Every table is keyed by the decimal string of an
 * id, so the int-taking getters convert with String.valueOf before looking up.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CTRelation {
	private static final Logger LOGGER = Logger.getLogger(ConceptTaxon.class);

	/**
	 * relation ids from CONCEPT_RELA table and relation id to name mapping
	 * 
	 */

	public static final int RELA_ID_IS_PARENT_OF = 1;

	public static final int RELA_ID_IS_RELATED = 2;

	public static final int RELA_ID_HAS_SYMPTOM = 3;

	public static final int RELA_ID_HAS_DX_PROCEDURE = 4;

	public static final int RELA_ID_HAS_TR_PROCEDURE = 5;

	public static final int RELA_ID_HAS_DRUG = 6;

	public static final int RELA_ID_HAS_CI_DRUG = 7;

	public static final int RELA_ID_HAS_DR_SPECIALTY = 8;

	public static final int RELA_ID_HAS_CAUSE = 9;

	public static final int RELA_ID_HAS_RISK_FACTOR = 10;

	public static final int RELA_ID_HAS_COMPLICATION = 11;

	public static final int RELA_ID_HAS_PREVENTION = 12;

	public static final int RELA_ID_HAS_LOCAL_CHILDREN = 14;

	public static final int RELA_ID_HAS_TOOL = 15;

	public static final int RELA_ID_HAS_INGREDIENT = 16;

	public static final int RELA_ID_HAS_SUPPLEMENT = 17;

	public static final int RELA_ID_HAS_ALT_PROCEDURE = 18;

	public static final int RELA_ID_HAS_DIET = 19;

	public static final int RELA_ID_HAS_HEALTH_RES = 20;

	public static final int RELA_ID_MAPPED_TO_AD_CAT = 21;

	public static final int RELA_ID_HAS_NEG_CON = 22;

	public static final int RELA_ID_HAS_CHILD_EXP = 23;

	public static final int RELA_ID_HAS_MEASURED_COMPONENT = 24;

	public static final int RELA_ID_AD_CAT_HIERARCHY = 25;

	public static final int RELA_ID_DX_HAS_DRUG = 26;
	public static final int RELA_ID_DX_HAS_RISK_FACTOR = 27;
	public static final int RELA_ID_DX_HAS_SYMPTOM = 28;
	public static final int RELA_ID_DX_HAS_TREATMENT = 29;
	public static final int RELA_ID_DX_HAS_PHYSICIAN_SPECIALTY = 30;

	public static final int RELA_ID_TX_HAS_PHYSICIAN_SPECIALTY = 31;
	public static final int RELA_ID_TX_HAS_SYMPTOM = 32;
	public static final int RELA_ID_TX_HAS_RISK_FACTOR = 33;
	public static final int RELA_ID_TX_HAS_DRUG = 34;

	public static final int RELA_ID_PHYSICIAN_SPECIALTY_TO_SYMPTOM = 35;
	public static final int RELA_ID_PHYSICIAN_SPECIALTY_TO_DRUG = 36;
	public static final int RELA_ID_DRUG_TO_RISK_FACTOR = 37;
	
	public static final int RELA_ID_RISK_FACTOR_TO_SYMPTOM = 38;
	
	public static final int RELA_ID_SYMPTOM_DRUG = 39;
	
	//Relation between Anatomy and Symptom
	public static final int RELA_ID_ANATOMY_SYMPTOM = 40;
	//Relation between Disease and Anatomy
	public static final int RELA_ID_DISEASE_ANATOMY = 41;
	
	public static final int RELA_ID_GLOBAL_CONCEPT_SEARCH = 44;

	/**
	 * Reverse ids sit 1000 above their forward id, the same rule addFromConceptRelaTable uses;
	 * 1001 pairs with RELA_ID_IS_PARENT_OF (1).
	 */
	public static final int RELA_ID_HAS_PARENT = 1001;
	public static final int RELA_ID_IS_SYMPTOM_OF = 1003;
	public static final int RELA_ID_IS_DX_PROCEDURE_OF = 1004;

	public static final int RELA_ID_IS_TR_PROCEDURE_OF = 1005;

	public static final int RELA_ID_IS_DRUG_FOR = 1006;

	public static final int RELA_ID_IS_CI_DRUG_OF = 1007;

	public static final int RELA_ID_IS_DR_SPECIALTY_FOR = 1008;

	public static final int RELA_ID_IS_CAUSE_OF = 1009;

	public static final int RELA_ID_IS_RISK_FACTOR_OF = 1010;

	public static final int RELA_ID_IS_COMPLICATION_OF = 1011;

	public static final int RELA_ID_IS_PREVENTION_FOR = 1012;

	public static final int RELA_ID_HAS_LOCAL_PARENT = 1014;

	public static final int RELA_ID_IS_TOOL_FOR = 1015;

	public static final int RELA_ID_IS_INGREDIENT_OF = 1016;

	public static final int RELA_ID_IS_SUPPLEMENT_FOR = 1017;

	public static final int RELA_ID_IS_ALT_PROCEDURE_FOR = 1018;

	public static final int RELA_ID_IS_DIET_FOR = 1019;

	public static final int RELA_ID_HAS_PARENT_EXP = 1023;

	public static final int RELA_ID_HAS_DISEASE_CONDITION = 2001;
	public static final int RELA_ID_IS_A = 2002;

	/**
	 * Filled only by addFromConceptRelaTable, with string ids as keys for both forward and reverse
	 * names; it stays empty if the query fails.
	 */
	public static final Map<String, String> RELA_NAME_MAP = new HashMap<String, String>();

	/**
	 * Maps each forward id string to its reverse id string, e.g. "3" to "1003"; reverse ids never
	 * appear here as keys.
	 */
	public static final Map<String, String> RELA_ID_REV_MAP = new HashMap<String, String>();

	static {
		// Runs during class initialization and must stay below LOGGER and the two map
		// declarations. Static initializers run in textual order, so placed earlier it would find
		// the logger and maps still null. A database failure is logged rather than thrown, so the
		// class still loads with whatever rows were read.
		addFromConceptRelaTable();
	}

	public static final int[] BASIC_RELA_IDS = { RELA_ID_IS_PARENT_OF, RELA_ID_IS_RELATED, RELA_ID_HAS_LOCAL_CHILDREN,
			RELA_ID_HAS_TOOL, RELA_ID_HAS_NEG_CON, RELA_ID_HAS_PARENT };

	public static final int[] DISEASE_CLASS_RELA_IDS = { RELA_ID_IS_PARENT_OF, RELA_ID_IS_RELATED, RELA_ID_HAS_SYMPTOM,
			RELA_ID_HAS_DX_PROCEDURE, RELA_ID_HAS_TR_PROCEDURE, RELA_ID_HAS_DRUG, RELA_ID_HAS_CI_DRUG,
			RELA_ID_HAS_DR_SPECIALTY, RELA_ID_HAS_CAUSE, RELA_ID_HAS_RISK_FACTOR, RELA_ID_HAS_COMPLICATION,
			RELA_ID_HAS_PREVENTION, RELA_ID_HAS_TOOL, RELA_ID_HAS_SUPPLEMENT, RELA_ID_HAS_ALT_PROCEDURE,
			RELA_ID_HAS_DIET, RELA_ID_HAS_HEALTH_RES, RELA_ID_HAS_NEG_CON, RELA_ID_HAS_PARENT };

	public static final int[] SYMPTOM_CLASS_RELA_IDS = { RELA_ID_IS_PARENT_OF, RELA_ID_IS_RELATED, RELA_ID_HAS_CAUSE,
			13, RELA_ID_HAS_TOOL, RELA_ID_HAS_NEG_CON, RELA_ID_HAS_PARENT };

	public static final int[] DRUG_CLASS_RELA_IDS = { RELA_ID_IS_PARENT_OF, RELA_ID_IS_RELATED,
			13, RELA_ID_HAS_TOOL, RELA_ID_HAS_NEG_CON, RELA_ID_HAS_PARENT };

	public static final int CLASS_ID_NONE = 0; // 'none'),

	public static final int CLASS_ID_DISEASE_CONDITION = 1; // 'Disease, Condition),

	public static final int CLASS_ID_MEDICATION = 2; // Medication),

	public static final int CLASS_ID_TREATMENT = 3; // 'Treatment),

	public static final int CLASS_ID_DIAGNOSIS = 4; // 'Diagnosis),

	public static final int CLASS_ID_SYMPTOM = 5; // Symptom),

	public static final int CLASS_ID_CAUSE = 6; // 'Cause),

	public static final int CLASS_ID_RISK_FACTOR = 7; // Risk Factor),

	public static final int CLASS_ID_COMPLICATION = 8; // Complication),

	public static final int CLASS_ID_PREVENTION = 9; // 'Prevention),

	public static final int CLASS_ID_SPECIALTY = 10; // Medical Specialty),

	public static final int CLASS_ID_ANATOMY = 11; // Human Body System or Region),

	public static final int CLASS_ID_AGE = 12;
	public static final int CLASS_ID_GENDER = 13;

	public static final int CLASS_ID_QUALIFIER = 14;

	public static final int CLASS_ID_ZIP = 15;

	public static final int CLASS_ID_STATE = 16;

	public static final int CLASS_ID_CITY = 17;

	public static final int CLASS_ID_CONTRAINDICATION = 18;

	public static final int CLASS_ID_SIDE_EFFECT = 19; // 'Side Effect)

	public static final int CLASS_ID_DOSAGE = 20; // 'Dosage)

	public static final int CLASS_ID_BRAND_NAME = 21;

	public static final int CLASS_ID_GENERIC_NAME = 22;

	public static final int CLASS_ID_DRUG_INTERACTION = 23;

	public static final int CLASS_ID_COUNTRY_NAME = 24;

	public static final int CLASS_ID_MEANINGFUL_TERM = 25;

	public static final int CLASS_ID_CLINIC = 26;

	public static final int CLASS_ID_PHARMACY = 27;

	public static final int CLASS_ID_NEG = 28;

	public static final int CLASS_ID_CLINICAL_FINDING = 29;
	public static final int CLASS_ID_LOCATION = 30;
	public static final int CLASS_ID_EVENT = 31;
	public static final int CLASS_ID_HEALTHCARE_TOOL = 32;
	public static final int CLASS_ID_ORGANISM = 33;
	public static final int CLASS_ID_PHYSICAL_OBJECT = 34;
	public static final int CLASS_ID_SOCIAL_CONTEXT = 35;
	public static final int CLASS_ID_SUBSTANCE = 36;

	public static final int CLASS_ID_COUNTY = 37;

	public static final String CLASS_UN = "Unclassified";

	/**
	 * Position in this array is the class id. Entries 0 to 37 line up with the CLASS_ID constants,
	 * e.g. index 5 is "symptoms" for CLASS_ID_SYMPTOM, while later entries have ids with no
	 * constant. Inserting or reordering names therefore shifts ids.
	 */
	public static final String[] CLASS_NAMES = { CLASS_UN, "diseases", "drugs", "procedures", "Diagnosis", "symptoms",
			"Cause", "Risk factor", "Complication", "Prevention", "specialty", "anatomy", "Age group", "Gender group",
			"Qualifier", "Zipcode", "State", "City", "Contraindication", "Side effect", "Dosage", "Brand name",
			"Generic name", "Drug interaction", "Country", "Meaningful Term", "Clinic", "Pharmacy", "Negative",
			"Clinical Finding", "Environment Geographical location", "Event", "Healthcare Tools", "Organism",
			"Physical Objects", "Social Context", "substance", "county", "Local Clinical Finding", "local procedures",
			"Local Symptoms", "Health Plan", "NO GROUP", "SNOMED; to be determined", "Wellness and Lifestyle" };

	/**
	 * Lower-cased class name to its array index as a string, filled from CLASS_NAMES by the block
	 * below.
	 */
	private static Map<String, String> classNameIdMap = new HashMap<String, String>();
	static {
		for (int i = 0; i < CLASS_NAMES.length; i++) {
			classNameIdMap.put(CLASS_NAMES[i].toLowerCase(), String.valueOf(i));
		}
	}

	/**
	 * Case-insensitive: "Symptoms" lowers to "symptoms" and returns "5". A null or unknown name
	 * returns null.
	 */
	public static String getClassIdForName(String name) {
		if (name != null) {
			return classNameIdMap.get(name.toLowerCase());
		}
		return null;
	}

	/**
	 * Only the disease (1), symptom (5) and medication (2) classes get entries, keyed by
	 * String.valueOf of the class id. The stored arrays are the public constants themselves, so
	 * getClassRelaIdArray hands out that same array reference.
	 */
	private static Map<String, int[]> classRelationIdMap = new HashMap<String, int[]>();

	static {
		classRelationIdMap.put(String.valueOf(CLASS_ID_DISEASE_CONDITION), DISEASE_CLASS_RELA_IDS);
		classRelationIdMap.put(String.valueOf(CLASS_ID_SYMPTOM), SYMPTOM_CLASS_RELA_IDS);
		classRelationIdMap.put(String.valueOf(CLASS_ID_MEDICATION), DRUG_CLASS_RELA_IDS);
	}

	/**
	 * Returns null for any class without an entry in classRelationIdMap.
	 */
	public static int[] getClassRelaIdArray(int c) {
		return classRelationIdMap.get(String.valueOf(c));
	}

	/**
	 * Joins the class's relation names from RELA_NAME_MAP with a tab after each one, trailing tab
	 * included. A class without relation ids yields an empty string, and an id the database load
	 * did not supply is appended as the text null.
	 */
	public static String getClassRelationNamesAsString(int c) {
		StringBuffer sb = new StringBuffer();
		int[] ids = classRelationIdMap.get(String.valueOf(c));
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				sb.append(RELA_NAME_MAP.get(String.valueOf(ids[i])) + "\t");
			}
		}
		return sb.toString();
	}

	// these are classes which are not semantic in nature
	public static final int[] SPECIAL_TERM_CLASSES = { CLASS_ID_AGE, CLASS_ID_GENDER, CLASS_ID_QUALIFIER, CLASS_ID_ZIP,
			CLASS_ID_STATE, CLASS_ID_CITY, CLASS_ID_COUNTRY_NAME, CLASS_ID_MEANINGFUL_TERM, CLASS_ID_CLINIC,
			CLASS_ID_PHARMACY };

	private static Set<String> specialTermClassSet = new HashSet<String>();
	static {
		for (int i : SPECIAL_TERM_CLASSES) {
			specialTermClassSet.add(String.valueOf(i));
		}
	}

	/**
	 * Membership is checked on the string form of the id, matching how the set was filled.
	 */
	public static boolean isSpecialTermClass(int c) {
		return specialTermClassSet.contains(String.valueOf(c));
	}

	public static final int[] MEDICAL_CONCEPT_CLASSES = new int[] { CLASS_ID_DISEASE_CONDITION, CLASS_ID_MEDICATION,
			CLASS_ID_TREATMENT, CLASS_ID_DIAGNOSIS, CLASS_ID_SYMPTOM, CLASS_ID_CAUSE, CLASS_ID_RISK_FACTOR,
			CLASS_ID_COMPLICATION, CLASS_ID_PREVENTION, CLASS_ID_SPECIALTY, CLASS_ID_ANATOMY,
			CLASS_ID_CONTRAINDICATION, CLASS_ID_SIDE_EFFECT, CLASS_ID_DOSAGE, CLASS_ID_BRAND_NAME,
			CLASS_ID_GENERIC_NAME, CLASS_ID_DRUG_INTERACTION };

	public static final int[] DISEASE_ATTR_CLASSES = new int[] { CLASS_ID_MEDICATION, CLASS_ID_TREATMENT,
			CLASS_ID_DIAGNOSIS, CLASS_ID_SYMPTOM, CLASS_ID_CAUSE, CLASS_ID_RISK_FACTOR, CLASS_ID_COMPLICATION,
			CLASS_ID_PREVENTION, CLASS_ID_SPECIALTY, CLASS_ID_ANATOMY };

	////////////////////////////////
	// class priorities
	/////////////////////////////////

	public static final int[] CLASS_PRIORITY = { CLASS_ID_DISEASE_CONDITION, CLASS_ID_MEDICATION, CLASS_ID_BRAND_NAME,
			CLASS_ID_GENERIC_NAME, CLASS_ID_TREATMENT, CLASS_ID_DIAGNOSIS, CLASS_ID_SYMPTOM, CLASS_ID_CAUSE,
			CLASS_ID_RISK_FACTOR, CLASS_ID_COMPLICATION, CLASS_ID_PREVENTION, CLASS_ID_SPECIALTY,
			CLASS_ID_CONTRAINDICATION, CLASS_ID_SIDE_EFFECT, CLASS_ID_DOSAGE, CLASS_ID_DRUG_INTERACTION,
			CLASS_ID_CLINIC, CLASS_ID_PHARMACY, CLASS_ID_CLINICAL_FINDING, CLASS_ID_ANATOMY,
			CLASS_ID_HEALTHCARE_TOOL, CLASS_ID_ORGANISM, CLASS_ID_PHYSICAL_OBJECT, CLASS_ID_SOCIAL_CONTEXT,
			CLASS_ID_SUBSTANCE, CLASS_ID_EVENT, CLASS_ID_LOCATION };

	/**
	 * Larger than any index in CLASS_PRIORITY, so classes missing from that array sort after all
	 * listed ones.
	 */
	public static final int CLASS_PRIORITY_LOWEST = 1000;

	/**
	 * Class id string to its index in CLASS_PRIORITY, where a lower value means higher priority;
	 * e.g. CLASS_ID_BRAND_NAME (21) sits at index 2, giving "21" to "2".
	 */
	private static Map<String, String> classIdPriorityMap = new HashMap<String, String>();
	static {
		for (int i = 0; i < CLASS_PRIORITY.length; i++) {
			classIdPriorityMap.put(String.valueOf(CLASS_PRIORITY[i]), String.valueOf(i));
		}
		// for empty class.
		classIdPriorityMap.put("0", String.valueOf(CLASS_PRIORITY_LOWEST));
	}

	/**
	 * Map lookup. Any id not in the map, null included since HashMap accepts a null key, gets
	 * CLASS_PRIORITY_LOWEST, as does "0" through its explicit entry.
	 */
	public static int getClassPriority(String cid) {
		int p = CLASS_PRIORITY_LOWEST;
		String pi = classIdPriorityMap.get(cid);
		if (pi != null) {
			p = Integer.parseInt(pi);
		}
		return p;
	}

	/**
	 * Linear scan that gives the same result as the string overload: CLASS_ID_SYMPTOM (5) is at
	 * index 6 and returns 6, and any unlisted id, 0 included, returns CLASS_PRIORITY_LOWEST.
	 */
	public static int getClassPriority(int c) {
		int p = CLASS_PRIORITY_LOWEST;
		for (int i = 0; i < CLASS_PRIORITY.length; i++) {
			if (c == CLASS_PRIORITY[i]) {
				p = i;
			}
		}
		return p;
	}

	/**
	 * Holds forward relation ids together with their reverses (forward plus 1000, e.g. 3 and 1003)
	 * and 2001. The ids 7 and 1007 are not in it, nor are 1, 2 and 14.
	 */
	public static Set<Integer> bnrRelatedRelaIds = new HashSet<Integer>();
	static {
		bnrRelatedRelaIds.add(3);
		bnrRelatedRelaIds.add(4);
		bnrRelatedRelaIds.add(5);
		bnrRelatedRelaIds.add(6);
		bnrRelatedRelaIds.add(8);
		bnrRelatedRelaIds.add(9);
		bnrRelatedRelaIds.add(10);
		bnrRelatedRelaIds.add(11);
		bnrRelatedRelaIds.add(12);
		bnrRelatedRelaIds.add(17);
		bnrRelatedRelaIds.add(18);
		bnrRelatedRelaIds.add(19);
		bnrRelatedRelaIds.add(26);
		bnrRelatedRelaIds.add(27);
		bnrRelatedRelaIds.add(28);
		bnrRelatedRelaIds.add(29);
		bnrRelatedRelaIds.add(30);
		bnrRelatedRelaIds.add(31);
		bnrRelatedRelaIds.add(32);
		bnrRelatedRelaIds.add(33);
		bnrRelatedRelaIds.add(34);
		bnrRelatedRelaIds.add(37);
		bnrRelatedRelaIds.add(38);
		bnrRelatedRelaIds.add(39);
		bnrRelatedRelaIds.add(40);
		bnrRelatedRelaIds.add(41);
		bnrRelatedRelaIds.add(1003);
		bnrRelatedRelaIds.add(1004);
		bnrRelatedRelaIds.add(1005);
		bnrRelatedRelaIds.add(1006);
		bnrRelatedRelaIds.add(1008);
		bnrRelatedRelaIds.add(1009);
		bnrRelatedRelaIds.add(1010);
		bnrRelatedRelaIds.add(1011);
		bnrRelatedRelaIds.add(1012);
		bnrRelatedRelaIds.add(1017);
		bnrRelatedRelaIds.add(1018);
		bnrRelatedRelaIds.add(1019);
		bnrRelatedRelaIds.add(2001);
	}

	/**
	 * For each row passing the filter, records the forward name, the reverse name under id plus
	 * 1000, and the forward-to-reverse id pair.
	 */
	private static void addFromConceptRelaTable() {
		LOGGER.info("adding from CONCEPT_RELA talbe...");
		Config config = Config.getConfig("qe");
		Connection dbConn = Utils.getDB(config, true);
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// Columns are read by position below: 1 is the id, 2 the forward name, 3 the reverse
			// name.
			String sqlex = "select RELA_ID, RELA_NAME, REVERSE_RELA_NAME from concept_rela where TED = 4";

			ps = dbConn.prepareStatement(sqlex);
			rs = ps.executeQuery();

			int count = 0;
			while (rs.next()) {
				int relaId = rs.getInt(1);
				String rela_id = String.valueOf(relaId);
				String rela_name = rs.getString(2);
				String reverse_rela_name = rs.getString(3);
				// reverse relations are numbered 1000 above their forward relation
				String reverse_rela_id = String.valueOf(relaId + 1000);
				RELA_NAME_MAP.put(rela_id, rela_name);
				RELA_NAME_MAP.put(reverse_rela_id, reverse_rela_name);
				// Counts map entries in RELA_NAME_MAP, two per row, not rows.
				count = count + 2;
				RELA_ID_REV_MAP.put(rela_id, reverse_rela_id);
			}
			LOGGER.info(count + " records added.");
		} catch (Exception e) {
			// Any exception during the query or the read is logged and swallowed; rows read before
			// it stay in the maps.
			LOGGER.error("error in building taxon: " + e, e);
		} finally {
			// Closes result set, statement and connection whether or not the read succeeded.
			JDBCUtil.close(rs, ps, dbConn);
		}
	}

}
