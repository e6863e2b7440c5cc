/*
 * Keeps a stopword list in the QPE_STOPWORDS database table: it reads the table into a lowercased
 * set, adds single words and deletes exact matches. Each call opens and closes its own connection
 * from DBConnectionManager. Nothing is cached, so list() sees an insert or delete as soon as it
 * runs. Database failures are logged, not thrown.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.util.db.DBConnectionManager;
import com.selrilin.util.db.JDBCUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class StopwordMgr {
	private static final Logger LOGGER = Logger.getLogger(StopwordMgr.class);
	private String tableName="QPE_STOPWORDS";

	public StopwordMgr() {
	}

	public List<String> list(){
		// Copies the set into a list, so the order follows HashSet iteration and is not stable.
		// Each call queries the database again and returns only rows with lng_id 1.
		List<String> list = new ArrayList<String>(loadStopwordTable());
		return list;
	}
	public boolean add(String word){
		List<String> words = new ArrayList<String>();
		words.add(word);
		insertToTable(words);
		return true;
	}
	/**
	 * Deletes rows whose stopword equals the argument exactly. Unlike loading, the word is not
	 * trimmed or lowercased first, so it must match the stored form.
	 */
	public boolean delete(String word){
		deleteFromTable(word);
		return true;
	}
	public boolean hasChanged(){
		return false;
	}
	


	/**
	 * Defaults to language id 1. Pass 0 or less to the overload to read every row with no lng_id
	 * filter.
	 */
	public static Set<String> loadStopwordTable(){
		return loadStopwordTable(1);
	}
	/**
	 * Load a list of stopwords from DB table "QPE_STOPWORDS"
	 */
	public static Set<String> loadStopwordTable(int lng_id){

		Set<String> set = new HashSet<String>();
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement ps = null;

		String sql = "select stopword from qpe_stopwords";
		// A positive id adds both the where clause and its bind at setInt below. Both checks use
		// the same condition, so the placeholder and its value stay in step.
		if(lng_id > 0) sql =  sql + " where lng_id = ?";
		try {
			conn = DBConnectionManager.getConnection();
			ps = conn.prepareStatement(sql);
			if(lng_id > 0) ps.setInt(1, lng_id);
			rs = ps.executeQuery();
			while (rs.next()) {
				String term = rs.getString("stopword");
				// Null rows are skipped. Because each term is trimmed and lowercased, " The " and
				// "the" collapse into one entry.
				if(term != null) set.add(term.trim().toLowerCase());
			}
			// The removal runs after loading, so "non" is never returned, whatever its case or
			// spacing in the table.
			set.remove("non");//exclude this commonly used stopword
			LOGGER.info("loaded stopwords from table qpe_stopwords, count: " + set.size());
		} catch (Exception e) {
			LOGGER.error("failed to load stopwords: " + sql + "; " + e,e);
		} finally {
			JDBCUtil.close(rs);
			JDBCUtil.close(ps);
			JDBCUtil.close(conn);
		}
		return set;
	}

	/**
	 * import stopwords into DB table QPE_STOPWORDS
	 * 
	 * @param file
	 *            the file containing all stopwords
	 */
	private void importToDB(String file) {
		try {
			List<String> lines = Utils.readTextAsStringList(new File(file));
			insertToTable(lines);
		} catch (Exception e) {
			LOGGER.error(e,e);
		}
	}

	/**
	 * insert stopword strings into the DB table
	 * 
	 * @param words
	 *            a list of stopwords
	 */
	private void insertToTable(List<String> words) {
		Connection conn = null;
		PreparedStatement ps = null;
		
		String sql = new StringBuilder()
		.append(" insert into ")
		.append(tableName)
		.append("(stopword) ")
		.append(" values(?)")
		.toString();
		
		
		try {
			conn = DBConnectionManager.getConnection();
			ps = conn.prepareStatement(sql);
			
			for (String word : words) {
				// Each word is trimmed and blank words are skipped. One insert runs per word, and
				// a failure ends the loop with only a log entry.
				word = word.trim();
				if(word.length() > 0) {
					ps.setString(1,word);
					ps.execute();
				}
			}
			LOGGER.info("inseted stopwords: " + words.size());
		} catch (Exception e) {
			LOGGER.error("Failed in inserting for " + tableName,e);
		}
		finally {
			JDBCUtil.close(conn);
			JDBCUtil.close(ps);
		}
	}

	/**
	 * delete a stopword 
	 * 
	 * @param stop the stopword to delete
	 */
	private void deleteFromTable(String stop) {
		Connection conn = null;
		PreparedStatement st = null;
		
		String sql = "delete from qpe_stopwords where stopword=?";
		
		LOGGER.info(sql);
		try {
			conn = DBConnectionManager.getConnection();
			st = conn.prepareStatement(sql);
			st.setString(1, stop);
			st.execute();
		}
		catch(Exception e){
			LOGGER.error("Failed to delete: " + sql, e);
		}
		finally {
			JDBCUtil.close(conn);
			JDBCUtil.close(st);
		}
	}
	
	
	/**
	 * create table QPE_STOPWORDS
	 */
	private void createTable() {

		Connection conn = null;
		PreparedStatement st = null;
		// Uses Oracle column types; created defaults to the insert time through sysdate.
		String sql = new StringBuilder()
		.append("create table ").append(tableName).append(" ( ")
		.append("stopword varchar2(32) not null, ")
		.append("created timestamp default sysdate ")
		.append(")")
		.toString();
		LOGGER.info(sql);
		try {
			conn = DBConnectionManager.getConnection();
			st = conn.prepareStatement(sql);
			st.execute();
		}
		catch(Exception e){
			LOGGER.error("Failed to create: " + sql, e);
		}
		finally {
			JDBCUtil.close(conn);
			JDBCUtil.close(st);
		}
	}

	public static void main(String[] args) {
		new StopwordMgr();
	}

}
