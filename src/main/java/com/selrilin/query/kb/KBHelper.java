/*
 * Keeps a static, lowercase-keyed map from state codes to state names, filled once when the class
 * loads. The static block reads the KB directory settings and then loads rows from the
 * zipcode_states table through the database named by the qe config. A tab-separated file loader
 * can fill the same map from the KB subdirectory.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class KBHelper {
	private static final Logger LOGGER=Logger.getLogger(KBHelper.class);
	
	private static String kbdir;
    private static File nhdir;
    
    /**
     * Keys are lowercase codes and values are names as stored; lookups lower-case their input to
     * match.
     */
    private static Map<String,String> stateCodeNameMap=new HashMap<String,String>();
    static {
    	try {
    		Config config=Config.getConfig("qe");
	    	kbdir=config.getValue("kb_dir");
	    	nhdir=new File(kbdir,config.getValue("tx_nh_subdir"));
	    	// Any failure here is only logged, so the class still loads and lookups return null.
	    	loadStateCodeMappingFromDB();
    	}catch(Exception e) {
    		LOGGER.error("failed to load data: "+e,e);
    	}
    }
    
    public static String stateCodetoStateName(String code) {
    	// Returns null for an unknown code; a null code throws NullPointerException.
    	return stateCodeNameMap.get(code.toLowerCase());
    }
    
    private static void loadStateCodeMappingFromDB() {
		Config config=Config.getConfig("qe");
		String dbcf=config.getValue("database_cf");
		Config db_config=Config.getConfig(dbcf);
		Connection dbConn=Utils.getDB(db_config);
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {
			String sql="select * from zipcode_states";
			LOGGER.debug(sql);
			ps=dbConn.prepareStatement(sql);
			rs=ps.executeQuery();
			while(rs.next()) {
				// Column 1 holds the code and column 2 the name; a repeated code keeps the last
				// row read.
				stateCodeNameMap.put(rs.getString(1).toLowerCase(),rs.getString(2));
			}
			rs.close();
		}catch(Exception e) {
			LOGGER.error(e,e);
		}finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
            JDBCUtil.close(rs);
		}
    }
    
    private static void loadStateCodeMappingFromFile() {
    	try {
	    	File file=new File(nhdir,Config.getConfig("qe").getValue("tx_nh_state_file"));
	    	BufferedReader reader=new BufferedReader(new FileReader(file));
	    	String line=null;
	    	while((line=reader.readLine())!=null) {
	    		line=line.trim();
	    		// Blank lines and lines starting with # are skipped.
	    		if(line.equals("") || line.startsWith("#")) {
	    			continue;
	    		}
	    		String[] tokens=line.split("\\t");
	    		if(tokens.length>1) {
	    			// Column 0 is the name and column 1 the code, so a line "Texas<TAB>TX" maps
	    			// "tx" to "Texas"; lines with fewer than two columns are ignored.
	    			stateCodeNameMap.put(tokens[1].trim().toLowerCase(),tokens[0].trim());
	    		}
	    	}
	    	reader.close();
    	}catch(Exception e) {
    		LOGGER.error(e,e);
    	}
    }
}
