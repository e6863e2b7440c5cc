/*
 * Supplies term-to-stem corrections in two ways. The static path reads qpe_stem_correction and
 * then adds qpe_term_type rows with t_id=2 that end in "s", returning a fresh map on each getMap
 * or getList call. An instance built from a stem file instead holds the map from
 * AnalyzerHelper.getStemCorrectionsForQuery and applies edits to it in memory. Each edit is also
 * appended to a sibling ".update" file, and close releases that file.
 */
package com.selrilin.query.kb;

import com.selrilin.util.db.DBConnectionManager;
import com.selrilin.util.db.JDBCUtil;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class StemmingMgr {
    private static final Logger LOGGER = Logger.getLogger(StemmingMgr.class);

    /**
     * Leaves stemMap empty and updateWriter null, so only the database-backed getMap and getList
     * return data; the edit methods need the File constructor.
     */
    public StemmingMgr() {

    }

    public Map<String, String> getMap() {
        return loadStemCorrection();
    }

    public List<TermStem> getList() {
        List<TermStem> list = new ArrayList<>();
        Map<String, String> map = loadStemCorrection();
        List<String> terms = new ArrayList<>(map.keySet());
        Collections.sort(terms);
        for (String term : terms) {
            TermStem ts = new TermStem();
            ts.term = term;
            ts.stem = map.get(term);
            list.add(ts);
        }
        return list;
    }

    /**
     * @return term stemming corrections from database, plus acronyms ending in "s" that have no correction
     */
    public static Map<String, String> loadStemCorrection() {

        Map<String, String> table = new ConcurrentHashMap<String, String>();
        // The table is loaded first so that addAcronyms, which skips terms already present, never
        // overrides a stored stem.
        loadStemCorrectionTable(table);

        addAcronyms(table);

        return table;
    }

    /**
     * Load term stemming
     * 
     */
    private static void loadStemCorrectionTable(Map<String, String> table) {

        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;

        String sql = "select term, stem_term from qpe_stem_correction";

        try {

            conn = DBConnectionManager.getConnection();
            ps = conn.prepareStatement(sql);

            rs = ps.executeQuery();
            while (rs.next()) {
                String term = rs.getString("term");
                String stem = rs.getString("stem_term");

                //ignore terms without a stem
                if (stem != null) {
                    table.put(term.trim().toLowerCase(), stem.trim().toLowerCase());
                }
            }

            LOGGER.info("loaded stemming corrections, count: " + table.size());
        } catch (Exception e) {
            LOGGER.error("failed to load stem corrections: " + sql + "; " + e, e);
        } finally {
            JDBCUtil.close(rs);
            JDBCUtil.close(ps);
            JDBCUtil.close(conn);
        }
    }

    /**
     * Add acronyms from qpe_term_type to the map
     * 
     * @param table
     */
    private static void addAcronyms(Map<String, String> table) {

        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;

        String sql = "select concept_id, str from qpe_term_type where t_id=2 ";

        try {
            int count = 0;

            conn = DBConnectionManager.getConnection();
            ps = conn.prepareStatement(sql);

            rs = ps.executeQuery();
            while (rs.next()) {
                String term = rs.getString("str").trim().toLowerCase();

                // Only strings ending in s that are not already mapped get an entry, mapped to the
                // string followed by "0": "abcs" maps to "abcs0", while "abc" is skipped.
                if (term.endsWith("s") && !table.containsKey(term)) {
                    table.put(term, term + "0");
                    count++;
                }
            }
            LOGGER.info("count=" + count);
        } catch (Exception e) {
            LOGGER.error("failed to load acronyms: " + sql + "; " + e, e);
        } finally {
            JDBCUtil.close(rs);
            JDBCUtil.close(ps);
            JDBCUtil.close(conn);
        }
    }

    private Map<String, String> stemMap = new HashMap<String, String>();
    private File updateFile = null;
    private FileWriter updateWriter;

    public StemmingMgr(File stemFile) {
        try {
            if (stemFile != null) {
                stemMap = AnalyzerHelper.getStemCorrectionsForQuery();
                // The log sits next to the stem file, so stems.txt gives stems.txt.update. It is
                // opened in append mode, so edits from earlier runs are kept.
                updateFile = new File(stemFile.getCanonicalPath() + ".update");
                updateWriter = new FileWriter(updateFile, true);
            }
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    /**
     * Reflects the in-memory edits, unlike getList, which rereads the database.
     */
    public List<TermStem> getStemList() {
        List<TermStem> list = new ArrayList<>();
        List<String> terms = new ArrayList<>(stemMap.keySet());
        Collections.sort(terms);
        for (String term : terms) {
            TermStem ts = new TermStem();
            ts.term = term;
            ts.stem = stemMap.get(term);
            list.add(ts);
        }
        return list;
    }

    /**
     * The map key and value are lower-cased, but the log line keeps the caller's case. Flushing
     * after each write puts the line on disk before the method returns.
     */
    public void addStemCorrection(String term, String stem) throws Exception {
        stemMap.put(term.toLowerCase(), stem.toLowerCase());
        updateWriter.write("add" + "\t" + term + "\t" + stem + "\n");
        updateWriter.flush();
    }

    public void deleteTerm(String term) throws Exception {
        stemMap.remove(term.toLowerCase());
        updateWriter.write("delete" + "\t" + term + "\n");
        updateWriter.flush();
    }

    /**
     * Changes the map exactly as addStemCorrection does; only the verb in the log line differs,
     * which is how a reader of the .update file tells them apart.
     */
    public void updateTermAndTerm(String term, String stem) throws Exception {
        stemMap.put(term.toLowerCase(), stem.toLowerCase());
        updateWriter.write("update" + "\t" + term + "\t" + stem + "\n");
        updateWriter.flush();
    }

    /**
     * Does nothing when no writer was opened; after close, further edits throw because FileWriter
     * rejects writes once closed.
     */
    public void close() {
        try {
            if (updateWriter != null) {
                updateWriter.close();
            }
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    public class TermStem {

        public String term;
        public String stem;
    }
}
