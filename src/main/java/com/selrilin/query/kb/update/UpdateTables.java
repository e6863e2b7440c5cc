/*
 * Stores pending knowledge-base updates in qpe_update, rebuilds its rows as typed Update objects,
 * and writes term-to-imuid pairs into qpe_update_syns. Each method takes its own connection from
 * DBConnectionManager, runs its statement and closes resources in finally, so no database state is
 * held between calls. Rows carry no id column, so a record is found by its type, act and change
 * values together. The public readers differ only in the Update type set they pass to the private
 * loader.
 */
package com.selrilin.query.kb.update;

import com.selrilin.util.db.DBConnectionManager;
import com.selrilin.util.db.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UpdateTables {
	private static final Logger LOGGER = Logger.getLogger(UpdateTables.class);
	//Tables used for pending update
	public static final String table_update = "qpe_update";
	public static final String table_syns = "qpe_update_syns";
	
	public UpdateTables() {
	}

	public List<Update> getUpdates() {
		return getUpdates(Update.all_types, false);
	}
	
	public List<Update> getAnalyzerUpdates(boolean only_new) {
		return getUpdates(Update.analyzer_types, only_new);
	}
	
	public List<Update> getSynonymUpdates(boolean only_new) {
		return getUpdates(Update.syn_types, only_new);
	}
	
	public List<Update> getTermTypeUpdates(boolean only_new) {
		return getUpdates(Update.term_types, only_new);
	}
	
	/**
	 * Reads the whole table oldest first and filters in Java, so the list keeps creation order. A
	 * failing row is logged and skipped; a failing query is logged and the rows collected so far
	 * are returned, possibly none.
	 */
	private List<Update> getUpdates(Set<String> types, boolean only_new) {
		List<Update> list = new ArrayList<Update>();
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "select * from " + UpdateTables.table_update + " order by created asc";
		try {
			conn = DBConnectionManager.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				try {
					String type = rs.getString("type");
					// A type in the set that no branch below handles is passed over silently.
					if ( types.contains(type) ) { 
						// for excluding rejected
						String status = rs.getString("status");
						// With only_new, any status other than new, null included, drops the row;
						// a synonym row marked rejected never reaches the list.
						if ( only_new ) {
							if ( !"new".equals(status) ) { continue; } // exclude rejected
						}
						String act = rs.getString("act");
						String change = rs.getString("change");
						
						// Every branch rebuilds its subclass the same way: decodeChange must
						// follow setChange to fill the typed fields. These type strings match the
						// ones the subclass constructors assign, so rows written by insertUpdate
						// read back as the same class.
						if ( "stopword".equals(type) ) {
							UpdateStopword ud = new UpdateStopword();
							ud.setAct(act);
							ud.setChange(change);
							ud.decodeChange();
							ud.setStatus(status);
							list.add(ud);
						} else if ( "stemming".equals(type) ) {
	    					UpdateStemming ud = new UpdateStemming();
	    					ud.setAct(act);
	    					ud.setChange(change);
	    					ud.decodeChange();
	    					ud.setStatus(status);
	    					list.add(ud);
	    				} else if ( "synonym".equals(type) ) {
	    					UpdateSyn ud = new UpdateSyn();
	    					ud.setAct(act);
	    					ud.setChange(change);
	    					ud.decodeChange();
	    					ud.setStatus(status);
	    					list.add(ud);
	    				} else if ( "spelling".equals(type) ) {
	    					UpdateSpell ud = new UpdateSpell();
	    					ud.setAct(act);
	    					ud.setChange(change);
	    					ud.decodeChange();
	    					ud.setStatus(status);
	    					list.add(ud);
	    				} else if ( "termtype".equals(type) ) {
	    					UpdateTermtype ud = new UpdateTermtype();
	    					ud.setAct(act);
	    					ud.setChange(change);
	    					ud.decodeChange();
	    					ud.setStatus(status);
	    					list.add(ud);
	    				}
					}
				} catch ( Exception e ) {
					LOGGER.info("invalid update record", e);
				}
			}
			LOGGER.debug("loaded updates: " + list.size() + " " + types);
		} catch (Exception e) {
			LOGGER.error("failed to load: " + sql + "; " + e, e);
			return list;
		} finally {
			JDBCUtil.close(rs);
			JDBCUtil.close(ps);
			JDBCUtil.close(conn);
		}
		return list;
	}
	
    /**
     * Writes one row from the update's current fields, so change must already be filled, normally
     * by createChange; editor and created are left to the table defaults.
     */
    public boolean insertUpdate(Update update) {
    	Connection conn = null;
		PreparedStatement ps = null;
		String sql = UpdateTables.table_update;
		sql = " insert into " + sql + "(type, act, change, status) " +
				" values(?,?,?,?)";
		try {
			conn = DBConnectionManager.getConnection();
			ps = conn.prepareStatement(sql);
			String type = update.getType();
			String act = update.getAct();
			String change = update.getChange();
			String status = update.getStatus();
			// A null type or act, or a null or empty change, skips the insert, yet the method
			// still returns true, so true does not prove that a row was written.
			if ( type != null && act != null && change != null && change.length() > 0 ) {
				ps.setString(1, type);
				ps.setString(2, act);
				ps.setString(3, change);
				ps.setString(4, status);
				ps.execute();
			}
	        LOGGER.info("inseted update: " + update);
	        return true;
		} catch (Exception e) {
			LOGGER.error("Failed to insert: " + update, e);
			return false;
		} finally {
			JDBCUtil.close(conn);
			JDBCUtil.close(ps);
		}
    }
    
 /**
  * Sets the status on every row whose type, act and change all match; it returns true whenever no
  * exception occurs, even if no row matched.
  */
 public boolean changeUpdateStatus(String type, String action, String change, String status) {
    	
	 Connection conn = null;
		PreparedStatement st = null;
		String sql = UpdateTables.table_update;
		sql = "update " + sql + " set status=? where type=? and act=? and change=?";
		LOGGER.info(sql);
		try {
			conn = DBConnectionManager.getConnection();
			st = conn.prepareStatement(sql);
			st.setString(1, status);
			st.setString(2, type);
			st.setString(3, action);
			st.setString(4, change);
	        st.execute();
	        LOGGER.info("updated table: " + sql);
	        return true;
		} catch (Exception e) {
			LOGGER.error("Failed to update table: " + sql, e);
			return false;
		} finally {
			JDBCUtil.close(conn);
			JDBCUtil.close(st);
		}
    	
    }//	changeUpdateStatus
 
 /**
  * Deletes every matching row, so duplicates go together; as with status changes, true only means
  * no exception was caught.
  */
 public boolean removeUpdate(String type, String action, String change) 
 {
   Connection conn = null;
	PreparedStatement st = null;
	String sql = UpdateTables.table_update;
	sql = "delete from " + sql +   " where type=? and act=? and change=?";
	LOGGER.info(sql);
	try {
		conn = DBConnectionManager.getConnection();
		st = conn.prepareStatement(sql);
		st.setString(1, type);
		st.setString(2, action);
		st.setString(3, change);
       st.execute();
       LOGGER.info("updated table: " + sql);
       return true;
	} catch (Exception e) {
		LOGGER.error("Failed to update table: " + sql, e);
		return false;
	} finally {
		JDBCUtil.close(conn);
		JDBCUtil.close(st);
	}
 
 }//removeUpdate
    
    public void clearUpdateTable() {
    }
    
    /**
     * The status default of new is what the only_new filter looks for, and the created default of
     * sysdate gives the load order.
     */
    private void createUpdateTable() {
    	Connection conn = null;
		PreparedStatement st = null;
		String sql = UpdateTables.table_update;
		sql = "create table " + sql + " ( " +
				"type varchar(32) not null, "+
				"act varchar(32) not null, "+
				"change varchar2(400) not null, "+
				"editor varchar(32) default 'qpe', "+
				"status varchar(8) default 'new', "+
				"created timestamp default sysdate "+
				") ";
		LOGGER.info(sql);
		try {
			conn = DBConnectionManager.getConnection();
			st = conn.prepareStatement(sql);
	        st.execute();
	        LOGGER.info("created table: " + sql);
		} catch (Exception e) {
			LOGGER.error("Failed to create table: " + sql, e);
			return;
		} finally {
			JDBCUtil.close(conn);
			JDBCUtil.close(st);
		}
    }

    public Map<String, String> getAffectedSyns() {
    	Map<String, String> map = new HashMap<String, String>();
    	return map;
    }
    
    /**
     * Inserts one row per map entry, key as term and value as imuid, and reuses one statement;
     * entries with a null key or value are skipped, but the logged count is still the full map
     * size.
     */
    public boolean insertAffectedSyns(Map<String, String> map) {
    	Connection conn = null;
		PreparedStatement ps = null;
		String sql = UpdateTables.table_syns;
		sql = " insert into " + sql + "(term, imuid) " +
							" values(?,?)";
		try {
			conn = DBConnectionManager.getConnection();
			ps = conn.prepareStatement(sql);
			for ( String term : map.keySet() ){
				String imuid = map.get(term);
				if ( imuid != null && term != null ) {
					ps.setString(1, term);
					ps.setString(2, imuid);
					ps.execute();
				}
			}
	        LOGGER.info("inseted syns: " + map.size());
	        return true;
		} catch (Exception e) {
			// An exception ends the loop at that entry; rows inserted before it are not rolled
			// back by this method.
			LOGGER.error("Failed to insert: " + map.size(), e);
			return false;
		} finally {
			JDBCUtil.close(conn);
			JDBCUtil.close(ps);
		}
    }
    
    public void clearAffectedSyns() {
    }
    
    private void createAffectedSynsTable() {
    	Connection conn = null;
		PreparedStatement st = null;
		String sql = UpdateTables.table_syns;
		sql = "create table " + sql + " ( " +
				"term varchar2(200) not null, "+
				"imuid varchar2(32) not null, "+
				"created timestamp default sysdate "+
				") ";
		LOGGER.info(sql);
		try {
			conn = DBConnectionManager.getConnection();
			st = conn.prepareStatement(sql);
	        st.execute();
	        LOGGER.info("created table: " + sql);
		} catch (Exception e) {
			LOGGER.error("Failed to create table: " + sql, e);
			return;
		} finally {
			JDBCUtil.close(conn);
			JDBCUtil.close(st);
		}
    }

    public static void main(String args[]) {
    	new UpdateTables();
    }

}
