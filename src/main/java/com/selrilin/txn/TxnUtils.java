/*
 * Static helpers that read ids, or id/term pairs, from tab-separated files and collect ids from
 * the first column of an SQL query's results. Every helper logs and swallows its errors and
 * returns what it had gathered, so an unreadable file or a failed query yields an empty or partial
 * result instead of an exception.
 */
package com.selrilin.txn;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TxnUtils
{
    private static final Logger LOGGER = Logger.getLogger(TxnUtils.class);
    public static Pattern PTN_BAR = Pattern.compile("\\|");
    public static Pattern PTN_SPACES = Pattern.compile("\\s+");
    public static Pattern PTN_TAB = Pattern.compile("\\t");

    public static Set<String> getIdsFromFile(String file)
    {
        // Returns the key view of a fresh map, so it lists each id once even when the file repeats
        // it.
        return getIdTermsFromFile(file).keySet();
    }

    public static Set<String> getTermsFromFile(String file)
    {
        Set<String> set = new HashSet<String>();
        // Collecting into a set merges ids that share a term, so two ids both mapped to "car"
        // contribute one entry.
        set.addAll(getIdTermsFromFile(file).values());
        return set;
    }

    public static Map<String, String> getIdTermsFromFile(String file)
    {
        Map<String, String> id_names = new HashMap<String, String>();
        try
        {
            LOGGER.debug("loading selected ids and terms: " + file);

            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while((line = reader.readLine()) != null)
            {
                String[] tokens = PTN_TAB.split(line);
                // Both of the first two columns must be non-empty, and a later row with the same
                // id overwrites the earlier one. Example: "c12\tcar\textra" stores c12 -> car,
                // while "\tcar" is skipped.
                if(tokens.length > 1 && tokens[0].length() > 0 && tokens[1].length() > 0)
                    id_names.put(tokens[0], tokens[1]);
            }
            reader.close();
            LOGGER.debug("concepts/terms="+id_names.size());
        }
        catch(Exception e)
        {
            // Logged only at debug level, so a missing file can go unnoticed and just produce an
            // empty map.
            LOGGER.debug(e, e);
        }
        return id_names;
    }

    public static Set<String> getIdsFromDb(String sql)
    {
        Set<String> ids = new HashSet<String>();

        Connection dbConn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            //get db config
            String dbcf = Config.getConfig("qe").getValue("database_cf");
            // The database settings are found indirectly: the "database_cf" value of the "qe"
            // config names another config that holds them.
            Config db_config = Config.getConfig(dbcf);

            dbConn = Utils.getDB(db_config);

            LOGGER.debug(sql);
            ps = dbConn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next())
            {
                // Only the first column is read, as a string, and duplicates collapse in the set.
                String con_id = rs.getString(1);
                ids.add(con_id);
            }

            LOGGER.debug("ids=" + ids.size());
        } catch (Exception e)
        {
            LOGGER.error(e, e);
        } finally
        {
            // The closes run in finally, so the connection, statement and result set are released
            // on success and on failure.
            JDBCUtil.close(dbConn);
            JDBCUtil.close(ps);
            JDBCUtil.close(rs);
        }
        return ids;
    }

}
