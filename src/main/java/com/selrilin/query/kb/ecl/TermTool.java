/*
 * Dumps term data from TermTypeMap and TermManager into two CSV files in the working directory.
 * printCSV1 writes one row per term and integer type from the term id map. printCSV2 writes rows
 * of term, concept id, a +1 or -1 sign, and keyword, taken from the positive and negative keyword
 * maps obtained with argument 1. main runs both in that order, then exits with status 0.
 */
package com.selrilin.query.kb.ecl;

import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.TermManager;
import com.selrilin.query.kb.TermTypeMap;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

/**
 * Tool for building Terms CSV files for ECL.
 *
 */
public class TermTool {

	private static final String FILENAME1 = "term_id_csv";
	private static final String FILENAME2 = "term_pn_csv";
	
	private QueryService qs = QueryEngine.getQueryService();

	public TermTool() {
	}

	public HealthConcept getHealthConcept(int imuid) throws Exception {
		return qs.getHealthConcept(""+imuid);
	}

	public void printCSV1() throws Exception {
		PrintWriter out1 = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(FILENAME1), "UTF-8"));
		int count = 0;

		TermTypeMap ttm = TermTypeMap.get();
		Map<String, Set<Integer>> map = ttm.getTermIdMap();
		// Null keys are skipped. The lookup uses the untrimmed key and only the written term is
		// trimmed, so " flu " mapped to {3, 7} yields the rows "flu",3 and "flu",7.
		for (String term: map.keySet()) {
			if (term==null) continue;
			Set<Integer> set = map.get(term);
			term = term.trim();
			for (int type: set) {
				out1.printf("\"%s\"", string(term));
				out1.printf(",%d", type);
				out1.println();
			}
			// Counts terms, not rows, so the example above adds 1.
			count++;
		}

		out1.close();
		System.err.printf("%d count%n", count);
	}

	public void printCSV2() throws Exception {
		PrintWriter out2 = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(FILENAME2), "UTF-8"));

		TermManager tm = TermManager.get();
		// Nested map from term to concept id to keywords; each keyword becomes one row.
		Map<String, Map<String, Set<String>>> map = tm.getPosKwMap(1).termConKwMap;
		int count = 0;
		for (String term: map.keySet()) {
			Map<String, Set<String>> map2 = map.get(term);
			term = term.trim();
			for (String imuid: map2.keySet()) {
				Set<String> set = map2.get(imuid);
				for (String kw: set) {
					out2.printf("\"%s\"", string(term));
					out2.printf(",%s", imuid);					
					// +1 marks rows from the positive map; the negative pass below writes -1 into
					// the same file.
					out2.printf(",+1");					
					out2.printf(",\"%s\"", string(kw));
					out2.println();
				}
			}
			// count is the number of terms in the positive map and is printed to standard error.
			count++;
		}
		System.err.printf("%d positive%n", count);
		
		// The same row layout is repeated for the negative map, with count reset to zero.
		map = tm.getNegKwMap(1).termConKwMap;
		count = 0;
		for (String term: map.keySet()) {
			Map<String, Set<String>> map2 = map.get(term);
			term = term.trim();
			for (String imuid: map2.keySet()) {
				Set<String> set = map2.get(imuid);
				for (String kw: set) {
					out2.printf("\"%s\"", string(term));
					out2.printf(",%s", imuid);					
					out2.printf(",-1");					
					out2.printf(",\"%s\"", string(kw));
					out2.println();
				}
			}
			count++;
		}
		System.err.printf("%d negative%n", count);
				
		out2.close();
	}

	//
	// CSV HELPER.
	//
	public static String string(String s) {
		// Null becomes empty, so no column reads null.
		if (s == null)
			return "";
		return s;
	}
	

	public static void main(String[] args) throws Exception {
		TermTool tool = new TermTool();
		tool.printCSV1();
		tool.printCSV2();
		// Exits explicitly with status 0 once both files are written.
		System.exit(0);
	}

}
