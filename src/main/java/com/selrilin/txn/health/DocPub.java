/*
 * Loads doctors from a database join of provider rows and hospital affiliations, then asks PubMed
 * (through Medline) for each doctor's publications and writes one tab-separated line per
 * publication to the output file. Doctors are grouped first by specialty id and then by provider
 * id, and hospital names from repeated rows are merged into one record. A failed search for one
 * doctor is logged at debug level and skipped, so the remaining doctors are still searched. A
 * failure opening the file or walking the maps is logged as an error. main takes the output path
 * as its first argument.
 */
package com.selrilin.txn.health;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * find publications of authors names from ingenix doctors table
 *
 */
public class DocPub {
	private static final Logger LOGGER = Logger.getLogger(DocPub.class);
	private File outfile;
	
	public DocPub(String file) {
		outfile = new File(file);
	}
	
	/**
	 * One record per provider id within one specialty; hospitals gathers the hospital name from
	 * every joined row for that provider, and the set removes repeats.
	 */
	public class Doc {
		public String fn;
		public String mn;
		public String ln;
		public int pid;
		public int sid;
		public Set<String> hospitals = new HashSet<String>();
	}
	
	public void findPubForDoctors() {
		try {
			int doc_count = 0;
			int pub_count = 0;
			FileWriter writer = new FileWriter(outfile);
			// Outer key is specialty id and inner key is provider id, so a provider listed under
			// two specialty ids becomes two records and is searched twice.
			Map<Integer, Map<Integer, Doc>> sp_doc_map = getIngenixDocs();
			for (Integer sid : sp_doc_map.keySet()) {
				Map<Integer, Doc> doc_map = sp_doc_map.get(sid);
				for (Integer pid : doc_map.keySet()) {
					Doc doc = doc_map.get(pid);
					doc_count++;
					try {
						// A new Medline client is built for every doctor; searchAuthor matches on
						// last name and the first character of the first name only.
						Medline medline = new Medline();
						List<Medline.Pub> pubs = medline.searchAuthor(doc.ln, doc.fn);
						if (pubs.size() > 0) {
							for (Medline.Pub pub : pubs) {
								// Columns are provider id, first, middle (empty when null), last,
								// the hospital set as a bracketed list, affiliation, the author
								// list rendered through Author.toString, and title.
								String line = doc.pid + "\t" + doc.fn + "\t" + doc.mn + "\t" + doc.ln + "\t" + doc.hospitals + "\t"
									+ pub.affiliation + "\t" + pub.authors + "\t" + pub.title;
								writer.write(line + "\n");
								pub_count++;
							}
						}
					} catch (Exception e) {
						LOGGER.debug(e, e);
					}
				}
			}
			writer.close();
			LOGGER.info("wrote docs=" + doc_count + " pubs=" + pub_count + " " + outfile.getCanonicalPath());
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	private Map<Integer, Map<Integer, Doc>> getIngenixDocs() {
		Map<Integer, Map<Integer, Doc>> spmap = new HashMap<Integer, Map<Integer, Doc>>();
		Map<Integer, Doc> docmap;
		LOGGER.info("loading doctors from ingenix table... ");
		// The database config name is itself read from the "qe" config under database_cf, then
		// loaded as a second config.
		Config config = Config.getConfig("qe");
		String dbcf = config.getValue("database_cf");
		Config db_config = Config.getConfig(dbcf);
		Connection dbConn = Utils.getDB(db_config);
		PreparedStatement ps = null;
		ResultSet rs = null;
		Doc doc;
		int doc_count = 0;
		try {
			String sql = 
				"select d.providerid, d.lastname, d.firstname, d.middlename, d.specialtyid, h.name from ing_prvdr_denorm d, ing_hospitalaffiliation h " +
					"where d.hospitalid = h.hospitalid";
			LOGGER.debug(sql);
			ps = dbConn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				Integer sid = new Integer(rs.getInt("specialtyid"));
				int pid = rs.getInt("providerid");
				String lastname = rs.getString("lastname");
				String firstname = rs.getString("firstname");
				String midname = rs.getString("middlename");
				String hospital = rs.getString("name");
				
				// Creates the inner map for a specialty the first time that specialty id is seen.
				docmap = spmap.get(sid);
				if (docmap == null) {
					docmap = new HashMap<Integer, Doc>();
					spmap.put(sid, docmap);
				}
				doc = docmap.get(pid);
				// Only the first row for a provider fills the name fields and counts it; later
				// rows for the same provider only add a hospital.
				if (doc == null) {
					doc = new Doc();
					doc.fn = firstname;
					doc.ln = lastname;
					doc.mn = midname == null ? "" : midname;
					doc.pid = pid;
					doc.sid = sid;
					docmap.put(pid, doc);
					doc_count++;
				}
				doc.hospitals.add(hospital);
				// Loading stops once 1000 distinct doctors exist; the row that created the
				// thousandth still adds its hospital before the loop exits.
				if (doc_count == 1000) break;
			}
			LOGGER.info("specialties=" + spmap.size() + " docs=" + doc_count);
			rs.close();
		} catch (Exception e) {
			LOGGER.error("error in loading; " + e, e);
		} finally {
			// Connection, statement and result set are closed whether or not the query failed, and
			// whatever was loaded so far is returned.
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
		
		return spmap;
	}
	
	public static void main(String[] args) {
		try {
			DocPub pub = new DocPub(args[0]);
			pub.findPubForDoctors();
		} catch (Exception e) {
			System.err.println("failed;" + e);
		}
	}
}
