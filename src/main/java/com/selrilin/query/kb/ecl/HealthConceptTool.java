/*
 * Exports health concepts fetched from the QueryService into five CSV files in the working
 * directory. printCSV reads integer ids, one per line, and looks each one up. For each concept it
 * writes one concept row, plus rows for its relations, semantic type codes, component ids and
 * domains, each keyed by the source id. Related concepts go through the filtered methods, which
 * look them up again and drop ids above 8600000 and concepts carrying any code from
 * ELS_LOCAL_CHILDREN_STYS. main takes the input path from the first argument and defaults to
 * imuids.txt.
 */
package com.selrilin.query.kb.ecl;

import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.HealthConceptRelation;
import com.selrilin.query.kb.HealthConceptRelations;
import com.selrilin.query.kb.KValues;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tool for building HC CSV files for ECL.
 *
 */
public class HealthConceptTool {

	/**
	 * Default input path, used by main when no argument is given.
	 */
	private static final String FILENAME = "imuids.txt";
	private static final String FILENAME3 = "concepts_csv";
	private static final String FILENAME4 = "concept_relations_csv";
	private static final String FILENAME5 = "concept_stycodes_csv";
	private static final String FILENAME6 = "concept_components_csv";
	private static final String FILENAME7 = "concept_domains_csv";

	
	/**
	 * Obtained once per tool and used both for source concepts and for each related concept that
	 * filtered checks.
	 */
	private QueryService qs = QueryEngine.getQueryService();

	public HealthConceptTool() {
	}

	/**
	 * The id is passed to the service as a decimal string.
	 */
	public HealthConcept getHealthConcept(int imuid) throws Exception {
		return qs.getHealthConcept(""+imuid);
	}

	public void printCSV(String inFilename) throws Exception {
		// Input is read as US-ASCII, one id per line.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(
				inFilename), "US-ASCII"));
		int count = 0;
		PrintWriter out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(FILENAME3), "UTF-8"));
		PrintWriter out2 = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(FILENAME4), "UTF-8"));
		PrintWriter out3 = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(FILENAME5), "UTF-8"));
		PrintWriter out4 = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(FILENAME6), "UTF-8"));
		PrintWriter out5 = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(FILENAME7), "UTF-8"));

		while (true) {
			String line = in.readLine();
			if (line == null)
				break;
			line = line.trim();
			// Surrounding whitespace is trimmed first. A blank or non-numeric line makes parseInt
			// throw NumberFormatException, which propagates out of printCSV.
			int imuid = Integer.parseInt(line);
			HealthConcept concept = getHealthConcept(imuid);
			// Ids the service cannot resolve produce no rows in any file and are not counted.
			if (concept == null)
				continue;
			// The concept row holds, in order: id, name, class id, CFN, medical name, preferred
			// name, STY group, composite flag as 1/0, source CID, taxonomy id, health-related flag
			// as 1/0, Google count, K1 to K3, and med-speaking. String columns are wrapped in
			// double quotes, and null is written as empty.
			out.printf("%d", imuid);
			out.printf(",\"%s\"", string(concept.getName()));
			out.printf(",%d", concept.getClassId());
			out.printf(",\"%s\"", string(concept.getCFN()));
			out.printf(",\"%s\"", string(concept.getMedicalName()));
			out.printf(",\"%s\"", string(concept.getPreferredName()));
			out.printf(",\"%s\"", string(concept.getStyGroup()));
			out.printf(",%d", concept.isComposite() ? 1 : 0);
			out.printf(",\"%s\"", string(concept.getSourceCid()));
			out.printf(",%d", concept.getTaxonomyId());
			out.printf(",%d", concept.isHealthRelated() ? 1 : 0);
			out.printf(",%f", concept.getGoogleCount());

			KValues kvalues = concept.getKValues();
			// When the concept has no KValues, all three K columns are written as empty quoted
			// strings.
			out.printf(",\"%s\"", kvalues == null ? "" : kvalues.getK1());
			out.printf(",\"%s\"", kvalues == null ? "" : kvalues.getK2());
			out.printf(",\"%s\"", kvalues == null ? "" : kvalues.getK3());

			out.printf(",\"%s\"", string(concept.getMedSpeaking()));
			out.println();

			// RELATIONS
			HealthConceptRelations rels = concept.getRelations();
			if (rels != null) {
				Map<String, List<HealthConceptRelation>> relMap = rels
						.getRelationMap();
				if (relMap != null && relMap.size() > 0) {
					for (String key : relMap.keySet()) {
						// Each map key is parsed as a short and written as the second column of
						// every relation row under it. A key that is not a valid short makes
						// parseShort throw.
						short rela = Short.parseShort(key);
						for (HealthConceptRelation rel : relMap.get(key)) {
							HealthConcept rConcept = rel.getRelatedConcept();
							int rImuid = Integer.parseInt(rConcept.getImuid());
							// Each related concept is looked up again by id through filtered, so a
							// relation whose target is filtered out or cannot be resolved writes
							// no row.
							if (filtered(rImuid)) continue;							
							// Relation row: source id, relation key, related id, rank, rankAuto1,
							// rankAuto2, and the Bnr flag as 1/0.
							out2.printf("%d,%d,%d", imuid, rela, rImuid);
							out2.printf(",%d", rel.getRank());
							out2.printf(",%d", rel.getRankAuto1());
							out2.printf(",%d", rel.getRankAuto2());
							out2.printf(",%d", rel.getBnr() ? 1 : 0);
							out2.println();
						}
					}
				}
			}

			// Semantic codes
			List<String> stys = concept.getSemanticTypeCodes();
			if (stys != null && stys.size() > 0) {
				for (String sty : stys) {
					// One row per code, with the code written unquoted.
					out3.printf("%d,%s%n", imuid, sty);
				}
			}

			// Component IDs
			List<String> ids = concept.getComponentConceptIds();
			if (ids != null && ids.size() > 0) {
				for (String id : ids) {
					out4.printf("%d,%s%n", imuid, id);
				}
			}

			// Domains
			Set<Integer> domains = concept.getDomains();
			if (domains != null && domains.size() > 0) {
				for (int domain: domains) {
					out5.printf("%d,%d%n", imuid, domain);
				}
			}

			// Counts concepts that were found, not rows written.
			count++;
		}
		out.close();
		out2.close();
		out3.close();
		out4.close();
		out5.close();
		
		// The concept count goes to standard error, apart from the CSV data.
		System.err.printf("%d count%n", count);
		in.close();
	}

	//
	// CSV HELPER.
	//
	public static String string(String s) {
		// Null becomes an empty string, so printf never writes the text null into a column.
		if (s == null)
			return "";
		return s;
	}
	
	//@formatter:off
	private static final String[] ELS_LOCAL_CHILDREN_STYS = {
		"L001",
		"L002",
		"L003",
		"L004",
		"L005",
		"L006",
		"L007",
		"L008",
		"L009",
		"L012",
		"L017",
		"L014",
		"L015",
		"L016",
		"L020",
		"L018",
		"L019",
		"L021",
		"L022",
		"L023",
		"L025",
		"L026",
		"L027",
		"L028",
		"L029",
		"L030",
		"L031",
		"L037",
		"L060",
		"L071",
		"L072"
	};
	//@formatter:on

	private static Set<String> elsLocalChildrenStys = null;

	/**
	 * The lookup set is built from ELS_LOCAL_CHILDREN_STYS on the first call and reused
	 * afterwards. Matching is exact and case-sensitive, so "L001" matches but "l001" does not.
	 */
	public static boolean isElsLocalChildrenSty(String styCode) {
		if (elsLocalChildrenStys == null) {
			elsLocalChildrenStys = new HashSet<String>();
			elsLocalChildrenStys.addAll(Arrays.asList(ELS_LOCAL_CHILDREN_STYS));
		}
		return elsLocalChildrenStys.contains(styCode);
	}

	/**
	 * Returns true as soon as any one of the concept's codes is in the set. A concept with an
	 * empty code list gives false.
	 */
	public boolean isElsLocalChildren(HealthConcept concept) {
		List<String> styCodes = concept.getSemanticTypeCodes();
		// getSemanticTypeCodes may return null, as printCSV also allows for.
		if (styCodes == null)
			return false;
		for (String styCode : styCodes) {
			if (isElsLocalChildrenSty(styCode))
				return true;
		}
		return false;
	}

	/**
	 * A null concept counts as filtered.
	 */
	public boolean filtered(HealthConcept concept) {
		if (concept == null)
			return true;
		// The id string is parsed as an int, and a non-numeric id makes parseInt throw. Example:
		// id 8600001 is filtered by the range check below, while 8600000 passes that check and is
		// filtered only if it carries a listed code.
		int id = Integer.parseInt(concept.getImuid());
		
		// No special entities.
		if (id > 8600000) return true;

		// No children only concepts.
		if (isElsLocalChildren(concept)) return true;
		
		return false;
	}

	/**
	 * A concept the service cannot find is reported on standard error and treated as filtered.
	 */
	public boolean filtered(String imuid) {
		try {
			HealthConcept concept = qs.getHealthConcept(imuid);
			if (concept == null) {
				System.err.printf("%s : NO CONCEPT ?%n", imuid);
				return true;
			}
			return filtered(concept);
		} catch (RemoteException e) {
			// On a RemoteException the trace is printed and false is returned, so in printCSV the
			// relation row is still written.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Converts the id to its decimal string and delegates.
	 */
	public boolean filtered(int imuid) {
		return filtered("" + imuid);
	}

	public static void main(String[] args) throws Exception {
		String inFilename = HealthConceptTool.FILENAME;
		if (args.length > 0) {
			inFilename = args[0];
		}

		HealthConceptTool tool = new HealthConceptTool();
		tool.printCSV(inFilename);

	}

}
