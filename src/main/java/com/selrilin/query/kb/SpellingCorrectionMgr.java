/*
 * Reads spelling-to-correction pairs from the qpe_spelling_correction table and returns them as a
 * map or as a term-sorted list. Each call to getMap or getList runs the query again; nothing is
 * cached. Private helpers can create that table and fill it from term-TAB-correction text lines.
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SpellingCorrectionMgr {

    private static final Logger LOGGER = Logger.getLogger(SpellingCorrectionMgr.class);

    public Map<String, String> getMap() {
        return loadSpellingCorrectionTable();
    }

    /**
     * Terms are sorted in String natural order, which is case-sensitive, because this loader trims
     * entries but does not lower-case them.
     */
    public List<SpellingCorrection> getList() {
        List<SpellingCorrection> list = new ArrayList<>();
        Map<String, String> map = loadSpellingCorrectionTable();
        List<String> terms = new ArrayList<>(map.keySet());
        Collections.sort(terms);
        for (String term : terms) {
            SpellingCorrection sc = new SpellingCorrection();
            sc.spelling = term;
            sc.correction = map.get(term);
            list.add(sc);
        }
        return list;
    }

    /**
     * Map of spelling to correction 
     * 
     * @return
     */
    public static Map<String, String> loadSpellingCorrectionTable() {

        // ConcurrentHashMap rejects null keys and values, which is why rows with either column
        // null are skipped below.
        Map<String, String> table = new ConcurrentHashMap<String, String>();

        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;

        String sql = "select term, correct_term from qpe_spelling_correction";

        try {
            conn = DBConnectionManager.getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                String term = rs.getString("term");
                String correction = rs.getString("correct_term");
                if (term != null && correction != null) {
                    // A term repeated in the table keeps whichever row is read last.
                    table.put(term.trim(), correction.trim());
                }
            }

            LOGGER.info("loaded spelling corrections, count: " + table.size());
        } catch (Exception e) {
            // On any failure the rows already read are still returned, so callers get a partial or
            // empty map, never null.
            LOGGER.error("failed to load spelling corrections: " + sql + "; " + e, e);
        } finally {
            JDBCUtil.close(rs);
            JDBCUtil.close(ps);
            JDBCUtil.close(conn);
        }

        return table;
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing SpellingCorrectionMgr, which
     * getList provides.
     */
    public class SpellingCorrection {

        public String spelling;
        public String correction;
    }

    private void importToDB(String file) {
        try {
            List<String> lines = Utils.readTextAsStringList(new File(file));
            insertToTable(lines);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    /**
     * Each line in file is expected to be: term <TAB> correction
     * @param lines
     */
    private void insertToTable(List<String> lines) {

        Connection conn = null;
        PreparedStatement ps = null;

        String sql = " insert into qpe_spelling_correction (term, correct_term)  values(?,?)";

        try {

            conn = DBConnectionManager.getConnection();
            ps = conn.prepareStatement(sql);

            int count = 0;
            for (String line : lines) {

                line = line.trim();

                if (line.equals("") || line.startsWith("#")) {
                    continue;
                }

                // StringUtils.split merges adjacent tabs and drops empty fields, so "a\t\tb" still
                // yields term a and correction b; fields after the second are ignored, and lines
                // with a single field are skipped.
                String[] tokens = StringUtils.split(line, '\t');
                if (tokens.length > 1) {
                    ps.setString(1, tokens[0]);
                    ps.setString(2, tokens[1]);
                    // Each line runs its own execute; an exception ends the loop at that line, and
                    // the count is then not logged.
                    ps.execute();
                    count++;
                }
            }

            LOGGER.info("inseted spelling corrections: " + count);
        } catch (Exception e) {
            LOGGER.error("Failed in inserting to qpe_spelling_correction", e);
        } finally {
            JDBCUtil.close(conn);
            JDBCUtil.close(ps);
        }
    }

    private void createTable() {
        Connection conn = null;
        PreparedStatement st = null;
        // Both text columns are declared not null, which matches the null checks in
        // loadSpellingCorrectionTable.
        String sql = "create table qpe_spelling_correction "
                + "( term varchar2(400) not null, correct_term varchar2(400) not null, created timestamp default sysdate )";

        LOGGER.info(sql);

        try {
            conn = DBConnectionManager.getConnection();

            st = conn.prepareStatement(sql);
            st.execute();

        } catch (Exception e) {
            LOGGER.error("Failed to create: " + sql, e);
        } finally {
            JDBCUtil.close(conn);
            JDBCUtil.close(st);
        }
    }

    public static void main(String[] args) {
        new SpellingCorrectionMgr();
    }
}
