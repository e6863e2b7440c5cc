/*
 * Produces diagnostic reports about the knowledge base as tab-separated text files in an output
 * directory. Most checks run the configured tx_sql_terms query, which returns concept id and term
 * text, pass each term through a ConceptAnalyzer, and look for normalized strings shared by more
 * than one concept. The query-side and index-side analyzers are created once in the constructor so
 * each check can be run for both. Other checks scan the in-memory taxonomy and synonym map for
 * collisions with class names and special terms and for suspicious synonyms, and one lists drug
 * names whose normalized form differs from their lowercase text.
 */
package com.selrilin.query.kb;

import com.selrilin.query.QueryEngine;
import com.selrilin.query.Utils;
import com.selrilin.util.Config;
import com.selrilin.util.db.DBConnectionManager;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class KBInspector {
	private static final Logger LOGGER=Logger.getLogger(KBInspector.class);
	private String outdir;
	private Config config;
	private Config db_config;
	/**
	 * Used as the JDBC fetch size for the large term scans; the qe setting statement_cache_size
	 * overrides the default 1000.
	 */
	private int cache_size=1000;
	private ConceptAnalyzer analyzer;
	private ConceptAnalyzer indexAnalyzer;
	
	public KBInspector(String out_dir) {
		outdir=out_dir;		
		config=Config.getConfig("qe");
		
		String dbcf=config.getValue("database_cf");
		db_config=Config.getConfig(dbcf);
		cache_size=config.getValueAsInt("statement_cache_size",cache_size);
		
		analyzer=AnalyzerHelper.createQueryConceptAnalyzer();
		indexAnalyzer=AnalyzerHelper.createIndexerConceptAnalyzer();
	}
	
	public void inspect() {
		try {
			ConceptTaxon.getInstance();
			// Loading the taxonomy, synonym map and concept terms up front makes the two checks
			// below work from loaded data.
			ConceptTaxon.getInstance().dumpTaxonMedicalClasses(false,outdir);
			SynonymConceptMap.getInstance();
			ConceptTerms.getInstance();
	
			checkSpecialTermsInTaxonomy(outdir);
			checkOddCasesInTaxonomy(outdir);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the ambiguity report for the query-side analyzer; the index-side variant writes to a
	 * separate file so both can be compared.
	 */
	public void normAmbiguousTermsForQuery() {
		normAmbiguousTerms(analyzer,"amb-terms-query.txt");
	}
	
	public void normAmbiguousTermsForIndex() {
		normAmbiguousTerms(indexAnalyzer,"amb-terms-index.txt");
	}
	
	/**
	 * use ConceptAnalyzer to check ambiguous terms in taxonomy and concept-synonyms
	 */
	public void normAmbiguousTerms(ConceptAnalyzer canalyzer, String reportname) {
		Connection dbConn=Utils.getDB(db_config);
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {	
			LOGGER.info("analyzing ambiguous synonyms from DB... ");
			File amb_file=new File(outdir,reportname);
			BufferedWriter writer=new BufferedWriter(new FileWriter(amb_file));
			int rec=0; int amb=0;
			String sql=config.getValue("tx_sql_terms");
			LOGGER.debug(sql);
			ps=dbConn.prepareStatement(sql);		
			rs=ps.executeQuery();
			rs.setFetchSize(cache_size);
			while(rs.next()){
				// The counter is read before it is incremented, so the debug line prints 1,
				// 100001, 200001 and so on.
				if(rec++ % 100000 ==0) LOGGER.debug(rec);
				String id=rs.getString(1);
				String str=rs.getString(2);
				
				//normalize and check
				String norm_str=canalyzer.normalizeString(canalyzer.prefilter(str));
				List<String> cons=SynonymConceptMap.getInstance().getConceptsForNormalizedSynonym(norm_str);
				CTNode con=ConceptTaxon.getInstance().getConceptNode(id);
				
				// Terms whose normalized form maps to zero or one concept are not ambiguous and
				// are skipped.
				if(cons==null || cons.size()<=1)
					continue;
				
				//check token count
				int token=StringUtils.split(str).length;
				// Terms with at least the analyzer's maximum token count are skipped; for a
				// maximum of 5, a four-word term is reported and a five-word term is not.
				if(token >= canalyzer.getMaxTokenCount()) {
					continue;
				}
				
				// Report columns: normalized string, number of concepts, original term, token
				// count, concept id, concept node.
				String normline=norm_str+"\t"+cons.size()+"\t"+str+"\t"+token+"\t"+id+"\t"+con+"\n";
				writer.write(normline);
				amb++;				
			}
			LOGGER.info("term+synonym counts: record="+rec+" ambiguous="+amb);			
			rs.close();
			ps.close();
			writer.close();
		}catch(Exception e) {
			LOGGER.error("error in analyzing synonyms in database; "+e,e);
		}finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}		
	}
	
	public void checkStopwordsForQuery(String stopfile) {
		checkStopwords(stopfile, analyzer, "stopword-amb-term-query.txt");
	}
	
	/**
	 * check if stopwords are ambiguous as concepts in KB
	 */
	public void checkStopwords(String stopfile, ConceptAnalyzer canalyzer, String reportfile) {
		// Each stopword costs two full passes over the term query, one to collect normalized forms
		// and one to group concepts by them, so the run time grows with the stopword count times
		// the term table size.
		try {
			ConceptTaxon.getInstance();
			Connection dbConn=Utils.getDB(db_config);
			
			int amb_total=0;
			File amb_file=new File(outdir,reportfile);
			BufferedWriter writer=new BufferedWriter(new FileWriter(amb_file));
			Set<String> stop_set=AnalyzerHelper.loadStopwordFile(new File(stopfile));
			for(String stopword: stop_set) {
				LOGGER.info("analyzing stopword: "+stopword);
				//get all normalized strings with stopwords removed
				Set<String> norm_set=checkStopwordTerms(stopword, canalyzer, dbConn);
				
				//check if the normalized strings are ambiguous as a concept term
				int amb=checkStopword(stopword,norm_set, canalyzer, dbConn, writer);			
				amb_total=amb_total+amb;
				LOGGER.info("norm terms="+norm_set.size()+ " ambibuity="+amb+" total="+amb_total);
			}
			writer.close();
			// The connection is shared by every stopword pass and closed only here, after all
			// stopwords are done.
			JDBCUtil.close(dbConn);
			LOGGER.info("stopwords="+stop_set.size()+ " ambibuity="+amb_total);
		}catch(Exception e) {
			LOGGER.error(e,e);
		}
	}
	
	/**
	 * get all normalized strings (with stopword removed) for stopword
	 */
	public Set<String> checkStopwordTerms(String stopword, ConceptAnalyzer canalyzer, Connection dbConn) {
		String lstw=stopword.toLowerCase();
		// The stopword is lowercased but the term text is not, so only lowercase occurrences as
		// whole words match.
		Pattern ptn=Pattern.compile("\\b"+lstw+"\\b");
		
		Set<String> norm_set=new HashSet<String>();
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {
			String sql=config.getValue("tx_sql_terms");
			ps=dbConn.prepareStatement(sql);
			rs=ps.executeQuery();
			rs.setFetchSize(cache_size);
			while(rs.next()) {
				String str=rs.getString(2);
				Matcher matcher=ptn.matcher(str);	
				if(matcher.find()) {
					// Every whole-word occurrence is replaced by a space before normalizing; with
					// stopword "of", "cancer of lung" becomes "cancer   lung", and the normalized
					// result is added to the set.
					String str_stop=matcher.replaceAll(" ");
					String norm_str=canalyzer.normalizeString(canalyzer.prefilter(str_stop));
					norm_set.add(norm_str);
				}//end if
			}
			rs.close();
			ps.close();
		}catch(Exception e) {
			// On a query failure the terms collected so far are still returned.
			LOGGER.error("error in analyzing stopword; "+e,e);
		}finally {
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
		
		return norm_set;
	}
	
	/**
	 * check if the normalized strings of a stopword are ambiguous as concept terms
	 */
	public int checkStopword(String stopword, Set<String> norm_set, 
			ConceptAnalyzer canalyzer, Connection dbConn, BufferedWriter writer) {
		int amb=0;
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {
			String lstw=stopword.toLowerCase();
			Pattern ptn=Pattern.compile("\\b"+lstw+"\\b");
	
			String sql=config.getValue("tx_sql_terms");
			ps=dbConn.prepareStatement(sql);
			rs=ps.executeQuery();
			rs.setFetchSize(cache_size);
			Map<String,Map<String,String>> norm_map=new HashMap<String,Map<String,String>>();
			while(rs.next()) {
				String id=rs.getString(1);
				String str=rs.getString(2);
				String norm_str=null;
				Matcher matcher=ptn.matcher(str);	
				if(matcher.find()) {
					String str_stop=matcher.replaceAll(" ");
					// Each term gets the same stopword removal as in checkStopwordTerms when it
					// holds the stopword, and plain normalization otherwise, so both kinds of term
					// can land on the same normalized key.
					norm_str=canalyzer.normalizeString(canalyzer.prefilter(str_stop));					
				}else
					norm_str=canalyzer.normalizeString(canalyzer.prefilter(str));
				
				//insert terms in concepts
				if(norm_set.contains(norm_str)) {
					Map<String,String> id_term_map=norm_map.get(norm_str);
					if(id_term_map==null) {
						id_term_map=new HashMap<String,String>();
						norm_map.put(norm_str,id_term_map);
					}
					id_term_map.put(id, str);			
				}
			}
			rs.close();
			ps.close();
			
			//get ambiguous norm_strings
			for(String norm:norm_map.keySet()) {
				Map<String, String> terms=norm_map.get(norm);
				// A normalized string is ambiguous when it is shared by two or more distinct
				// concept ids; each such concept is printed and written as stopword, normalized
				// string, term, id, node.
				if(terms.size()>1) {
					for(String cid: terms.keySet()) {
						CTNode con=ConceptTaxon.getInstance().getConceptNode(cid);
						String line=stopword+"\t"+norm+"\t"+terms.get(cid)+"\t"+cid+"\t"+con;
						System.out.println(line);
						writer.write(line+"\n");
					}	
					// Set, not added, for each ambiguous group, so the value returned is the size
					// of the last ambiguous group in key-set iteration order, or 0 if none.
					amb=terms.size();
				}				
			}

		}catch(Exception e) {
			LOGGER.error("error in analyzing stopword; "+e,e);
		}finally {
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
		
		return amb;		
	}	
	
	public void checkSingleWordSynonym(String dir) {
	}
	
	public void checkSpecialTermsInTaxonomy(String dir) throws Exception {
		System.out.println("checking collisions between special terms and concept synonyms ...");
		File file=new File(dir, "collisions-termVSconcept.txt");
		FileWriter writer=new FileWriter(file);
		writer.write("#term\t=>\tconcept\tconcept_id\tclass_id\n");

		// Each medical class name and each special concept name is looked up as a concept; any hit
		// is a collision and is written with the concept's name, id and class id.
		ConceptLookup lookup=new ConceptLookup();
		int count=0;
		
		//check collisions between Medical Class Names and concepts
		writer.write("#medical class names:\n");
		// Raw iterators, so each element is cast to String.
		Iterator cnames=ConceptTerms.getInstance().getMedicalClassNames().iterator();
		while(cnames.hasNext()) {
			String name=(String)cnames.next();
			CTNode concept=lookup.findMedicalConcept(name);
			if(concept!=null) {
				count++;
				writer.write(name+"\t=>\t"+concept.getConceptName()+"\t"+concept.getConceptID()+"\t"+concept.getClassId()+"\n");
			}
		}
		
		//check collisions between Special Terms and concepts
		writer.write("\n#special terms:\n");
		Iterator sterms=ConceptTerms.getInstance().getSpecialConceptNames().iterator();
		while(sterms.hasNext()) {
			String term=(String)sterms.next();
			CTNode concept=lookup.findMedicalConcept(term);
			if(concept!=null) {
				count++;
				writer.write(term+"\t=>\t"+concept.getConceptName()+"\t"+concept.getConceptID()+"\t"+concept.getClassId()+"\n");
			}
		}
		
		writer.close();
		System.out.println("collision count: "+count);
		System.out.println("wrote to "+file.getCanonicalPath());
		
	}
	
	public void checkSpecialTermsInTaxonomyIndex(String dir) throws Exception {
	}	
	
	/**
	 * check if there are odd synonyms in the medical taxonomy
	 */
	public void checkOddCasesInTaxonomy(String dir) throws Exception {
		System.out.println("checking old cases in concept synonyms ...");
		File file=new File(dir, "odd-concept-syns.txt");
		FileWriter writer=new FileWriter(file);
		writer.write("#normalized synonym\t=>\tconcept\tconcept_id\tclass_id\n");

		ConceptTaxon taxon=ConceptTaxon.getInstance();
		SynonymConceptMap map=SynonymConceptMap.getInstance();
		
		List<String> syns=map.getSynonyms();
		boolean odd=false;
		int count=0;
		
		//find out weird cases
		Pattern p=Pattern.compile("^[\\d\\s]+$");
		for(String syn: syns) {
			odd=false;
			
			//check length
			int length=syn.length();
			// A synonym is odd when it has fewer than 4 or more than 100 characters, so "abc" is
			// odd by length, or when it is only digits and whitespace, so "12 34" is odd by
			// pattern.
			if(length<4 || length>100)
				odd=true;
			else { //check if the syn is just numbers and spaces (no legitimate words)
				if(p.matcher(syn).find())
					odd=true;
			}
			
			if(odd) {
				count++;
				// One report line is written for each concept that carries the odd synonym, while
				// count rises once per synonym.
				List<String> ids=map.getConceptsForNormalizedSynonym(syn);
				for(String id:ids) {
					CTNode con=taxon.getConceptNode(id);
					writer.write(syn+"\t=>\t"+con.getConceptName()+"\t"+con.getConceptID()+"\t"+con.getClassId()+"\n");
				}
			}					
		}
		
		writer.close();
		System.out.println("count odd cases: "+count);
		System.out.println("wrote to "+file.getCanonicalPath());
		
	}
	
	public void checkCommonQueries() {
	}
	
	//save the table of preserved drugs and their normalized forms in file
	public Map<String,String> checkDrugNames(){
		Map<String,String> table=new ConcurrentHashMap<String,String>();
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement ps=null;
		//get drug names
		String sql="select distinct a.concept_id, a.display from concept_display a, CONCEPT_TERM_LANGUAGE  b  where a.display_type_id in (1,2) and a.display_id = b.display_id and b.lng_id=1 and a.concept_id in ( select distinct cs.concept_id from concept co, concept_sty cs, sty s where co.t_id = 1 and co.concept_id = cs.concept_id and cs.sty_id=s.sty_id and s.source_code='L034' and s.lng_id=1 ) ";
		
		//get all term-norm pairs
		try {
			File file=new File(outdir,"preserved-drugnames.txt");
			BufferedWriter writer=new BufferedWriter(new FileWriter(file));
			
			int count=0; int diff_count=0;
			// Uses the pooled connection manager, not the qe database config used by the other
			// checks.
			conn = DBConnectionManager.getConnection();
			ps=conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String term = rs.getString("display");
				// Normalized with the second argument false; terms whose result equals their own
				// lowercase form need no entry.
				String norm=analyzer.normalizeString(term,false);
				
				if(!(term.toLowerCase().equals(norm))) {
					//join words and hyphens with '0'
					String preserved=term.toLowerCase().replaceAll("[\\s\\-]+", "0")+"0";
					writer.write(term+"\t"+preserved+"\n");
					diff_count++;
				}		
				count++;
			}				
			writer.close();	    	
			LOGGER.info("count="+count+" diff="+diff_count);
			
		}catch(Exception e) {
			LOGGER.error("failed to load term preservation: "+sql+"; "+e,e);
		}finally {
			JDBCUtil.close(rs);
    		JDBCUtil.close(ps);
    		JDBCUtil.close(conn);
		}
		
		return table;	
	}
	
	public static void main(String[] args) {
		String usage="Usage: KBInspector [-amb] [-stw stopword-filepath] -o out-dir";
		try {
			boolean do_amb=false;
			boolean do_stopword=false;
			String stopword_file=null;
			String out_dir=null;
			// The query service is obtained before argument parsing, ahead of any check.
			QueryEngine.getQueryService();
			for(int i=0;i<args.length;i++) {
				if(args[i].equals("-amb")) {
					do_amb=true;
				}else if(args[i].equals("-stw")) {
					do_stopword=true;
					stopword_file=args[++i];
				}else if(args[i].equals("-o")) {
					out_dir=args[++i];
				}else {
					// Any argument other than the three flags aborts with the usage text; a value
					// flag given last throws ArrayIndexOutOfBoundsException, which also prints
					// usage.
					throw new Exception(usage);
				}
			}
			// Without -o, out_dir is null and File(null, name) resolves each report against the
			// working directory.
			KBInspector kb=new KBInspector(out_dir);
			// -amb wins over -stw when both are given; with neither, the drug-name report runs.
			if(do_amb) {
				kb.normAmbiguousTermsForQuery();
				kb.normAmbiguousTermsForIndex();
			}else if(do_stopword) {
				kb.checkStopwordsForQuery(stopword_file);
			}else { 
				kb.checkDrugNames();
			}
		}catch(Exception e) {
			System.err.println(usage);
			LOGGER.error(e,e);
		}
	}
}
