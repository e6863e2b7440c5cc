/*
 * Command-line driver that runs TermService over a file of queries and writes one analysis line
 * per query, plus a helper that sums per-term counts from a tab-separated query log. main
 * initialises KBManager before building the test object, whose constructor obtains the TermService
 * singleton. testQueryFile then sends the first tab field of each non-blank line to
 * isHealthRelated, sharing one writer.
 */
package com.selrilin.query;

import com.selrilin.query.kb.KBManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class TermServiceTest {
	private static final Logger LOGGER = Logger.getLogger(TermServiceTest.class);
	
	private TermService service;
	
	public TermServiceTest(){
		service = TermService.get();
	}
	
	public void testQueryFile(File in, String partner){
		try {	
			int num = 0;
			System.out.println("test queries in " + in.getCanonicalPath());
			BufferedReader reader = new BufferedReader(new FileReader(in));
			// The output name carries partner and threshold, e.g. queries.txt.out.5.60.0 for
			// partner 5 and threshold 60.
			File out = new File(in.getCanonicalPath() + ".out." + partner + "." + service.getThreshold());
			FileWriter writer = new FileWriter(out);
			writer.write("#term \t related \t reason \n");
			String line;
			String term;
			while ((line = reader.readLine()) != null){
				line = line.trim();
				if (line.length() > 0){
					String[] fields = line.split("\\t+");
					term = fields[0];
					service.isHealthRelated(partner, term, writer);
				}
				// Progress is printed every 1000 lines; blank lines are counted too.
				if (num % 1000 == 0){
					System.out.println("queries=" + num + "; free mem=" + Runtime.getRuntime().freeMemory());
				}
				num++;
			}
			reader.close();
			writer.close();
			System.out.println("wrote results to " + out.getCanonicalPath());
		} catch(Exception e){
			LOGGER.error("fail to test health related; " + e, e);
		}
	}

	/**
	 * Mutable running total stored per term in countQueryFrequency's map.
	 */
	public class Counter {
		private int c = 0;
		public Counter(int base){
			c = base;
		}
		public void add(int n){
			c += n;
		}
		public int count(){
			return c;
		}
	}
	
	
	/**
	 * Reads lines of term, count and optional partner, summing counts per lowercased term and
	 * writing them sorted alphabetically to the input path plus ".freq", or ".<partner>.freq" when
	 * a partner is given.
	 */
	public void countQueryFrequency(File f, String partner){
		try {
			HashMap map = new HashMap();
			int num = 0;
			System.out.println("counting queries in " + f.getCanonicalPath());
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line;
			String term, part;
			int count = 1;
			while ((line = reader.readLine()) != null){
				line = line.trim();
				if (line.length() < 1){
					continue;
				}
				String[] fields = line.split("\\t+");
				if (fields.length < 2){
					continue;
				}

				term = fields[0].trim().toLowerCase();
				try {
					// A count that does not parse as an integer is taken as 1.
					count = Integer.parseInt(fields[1].trim());
				} catch (Exception e) {
					LOGGER.warn("invalid count in " + line);
					count = 1;
				}

				if (fields.length >= 3){
					part = fields[2].trim();
				} else {
					part = null;
				}
				//only count queries of the specified partner, if any
				if (partner == null || partner.equals(part)){
					if (map.containsKey(term)){
						((Counter) map.get(term)).add(count);
					} else {
						Counter c = new Counter(count);
						map.put(term, c);
					}
				}
				if (num % 1000 == 0){
					System.out.println("queries=" + num + "; free mem=" + Runtime.getRuntime().freeMemory());
				}
				num++;
			}
			reader.close();
			
			String ext = ".freq";
			if (partner != null){
				ext = "." + partner + ext;
			}
			
			File out = new File(f.getCanonicalPath() + ext);
			System.out.println("writing results to " + out.getCanonicalPath());
			FileWriter writer = new FileWriter(out);
			List<String> list = new ArrayList(map.keySet());
			Collections.sort(list);
			int size = list.size();
			for (int i = 0; i < size; i++){
				String t = list.get(i);
				int c = ((Counter) map.get(t)).count();
				String freq = t + "\t" + c;
				writer.write(freq + "\n");
			}
			writer.close();
		} catch (Exception e){
			LOGGER.error(e, e);
		}
		
	}
	
	public void preprocessRawQueryFile(File file, String partner){
	}
	
	
	
	public void analyzeTermFile(){
	}
	
	
	public static void main(String[] args) {
		String usage = "usage: TermServiceTest query-file partner-id \n" +
				" query-file    listing queries in file " +
				" partner       partner id; 0 for all partners\n";
		try {
			for (int i = 0; i < args.length; i++){
				if (args[i].equals("-analyze")){
	
				}
			}
			
			// Expects args[0] as the query file and args[1] as the partner id.
			KBManager.init();
			TermServiceTest test = new TermServiceTest();
			test.testQueryFile(new File(args[0]), args[1]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
