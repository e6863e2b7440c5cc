/*
 * Builds, for one language id, a map from lower-cased terms to their preserved forms, plus an
 * index of those entries keyed by each term's first whitespace-separated word. The constructor
 * runs load once. Terms come either from a flat file in the configured kb_dir, when
 * preserved_phrase_file is set, or from the qpe_term_preservation table. Brand drug names may then
 * be added by a second query, and the first-word index is built only after every source is merged.
 * Both getters return the live maps, so callers share and can change the same state.
 */
package com.selrilin.query.kb;

import com.selrilin.util.Config;
import com.selrilin.util.db.DBConnectionManager;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * It loads and provides access to preserved terms.
 * Preserved terms will be used to quote in query before it's rewritten. 
 */
public class PreservedTerms {
    private static final Logger LOGGER = Logger.getLogger(PreservedTerms.class);

    //language id
    private int lngId;

    //term -> preserved form
    private Map<String, String> preserved_terms = new ConcurrentHashMap<String, String>();

    //first token -> preservations of the terms that start with this token
    private Map<String, List<TermPreservation>> preservedTermAnchorMap = new ConcurrentHashMap<String, List<TermPreservation>>();

    /**
     * Loading happens eagerly, so constructing an instance reads configuration and may query the
     * database.
     */
    public PreservedTerms(int lng_id) {
        lngId = lng_id;
        load();
    }

    public Map<String, String> getPreservedTerms() {
        return preserved_terms;
    }
    
    public Map<String, List<TermPreservation>> getPerservedTermsAnchorMap() {
        return preservedTermAnchorMap;
    }
    
    private void load() {

        String dir = Config.getConfig("qe").getValue("kb_dir");

        //either load from file, or load from database
        String phraseFile = Config.getConfig("qe").getValue("preserved_phrase_file");

        // The file and the table are alternatives: once preserved_phrase_file is configured the
        // table is never read, even if the file is missing, in which case loadPreservedTermsFile
        // returns and the map stays empty before brand names are added.
        if (phraseFile != null) {
            File file = new File(dir, phraseFile);
            loadPreservedTermsFile(file, preserved_terms);
        } else {
            loadPreservedTermsTable(lngId, preserved_terms);
        }

        // Brand names are added only when preserve_branddrug is true and the language id is 1;
        // they are put after the file or table entries, so a brand name equal to an existing term
        // replaces its preserved form.
        boolean loaddrug = Config.getConfig("qe").getValueAsBoolean("preserve_branddrug", false);
        if (loaddrug && lngId == 1) {
            preserveDrugBrandNames(preserved_terms);
        }

        // The index is built last so it covers every source; any put to preserved_terms made after
        // this loop would be missing from preservedTermAnchorMap.
        for (String term : preserved_terms.keySet()) {
            String[] tokens = term.split("\\s+");
            if (tokens.length > 0) {
                // Every loader trims its keys, so tokens[0] is the term's first word: "heart
                // attack" is indexed under "heart", in the same list as any other term starting
                // with "heart".
                TermPreservation tp = new TermPreservation(term, preserved_terms.get(term));

                if (preservedTermAnchorMap.containsKey(tokens[0])) {
                    preservedTermAnchorMap.get(tokens[0]).add(tp);
                } else {
                    List<TermPreservation> list = new LinkedList<TermPreservation>();
                    list.add(tp);
                    preservedTermAnchorMap.put(tokens[0], list);
                }
            }
        }
    }

    /**
     * Load preserved terms from database table
     * 
     * @param lng_id
     * @param table
     */
    private void loadPreservedTermsTable(int lng_id, Map<String, String> table) {

        int count = 0;
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;

        String sql = "select term, preserved_term, lng_id from qpe_term_preservation where lng_id=" + lng_id;

        try {

            conn = DBConnectionManager.getConnection();
            ps = conn.prepareStatement(sql);

            rs = ps.executeQuery();
            while (rs.next()) {
                String term = rs.getString("term");
                String preserved = rs.getString("preserved_term");

                // Rows with a null preserved_term are skipped, and a term repeated in the table
                // keeps the last row read. A null term throws here, which ends the loop through
                // the catch while keeping the rows already put.
                if (preserved != null) {
                    table.put(term.trim().toLowerCase(), preserved.trim().toLowerCase());
                    count++;
                }
            }

            LOGGER.info("loaded preserved terms from table, count: " + count);
        } catch (Exception e) {
            LOGGER.error("failed to load term preservation: " + sql + "; " + e, e);
        } finally {
            JDBCUtil.close(rs);
            JDBCUtil.close(ps);
            JDBCUtil.close(conn);
        }
    }

    /**
     * Add all brand drug names that should be preserved to the table.
     * Key is brand drug name, value is brand drug name with all spaces and hyphens replaced by '0', followed by '0'.
     * For example, "100% juice" -> "100%0juice0"
     */
    private void preserveDrugBrandNames(Map<String, String> table) {

        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;

        // The txn_sql_branddrug setting replaces the built-in query; a replacement must return a
        // display column, the only one read below.
        String sql = Config.getConfig("qe").getValue("txn_sql_branddrug");
        if (sql == null) {
            sql = "select distinct a.concept_id, a.display from concept_display a, CONCEPT_TERM_LANGUAGE  b "
                    + " where a.display_type_id in (1,2) and a.display_id = b.display_id and b.lng_id=1 "
                    + "and a.concept_id in ( select distinct cs.concept_id from concept co, concept_sty cs, sty s "
                    + "where co.t_id = 1 and co.concept_id = cs.concept_id and cs.sty_id=s.sty_id and s.source_code='L034' and s.lng_id=1 "
                    + " minus (select concept_id from concept_retired union select concept_id from dent where ud_id = 10) ) ";

        }

        try {

            int count = 0;

            conn = DBConnectionManager.getConnection();
            ps = conn.prepareStatement(sql);

            rs = ps.executeQuery();
            while (rs.next()) {
                String term = rs.getString("display").trim().toLowerCase();
                // Runs of whitespace and hyphens collapse to a single "0": "a - b" becomes "a0b0"
                // and "a-b c" becomes "a0b0c0".
                String preserved = term.replaceAll("[\\s\\-]+", "0") + "0";
                table.put(term, preserved);
                count++;
            }
            LOGGER.info("count=" + count);

        } catch (Exception e) {
            LOGGER.error("failed: " + sql + "; " + e, e);
        } finally {
            JDBCUtil.close(rs);
            JDBCUtil.close(ps);
            JDBCUtil.close(conn);
        }
    }

    /**
     * Load specified terms and preservations from a flat-file. Valid line is: term <TAB> preserved form
     * 
     * @param file input file to load from.
     * @param map map of preserved terms <term,preserved form> to add to
     */
    public static void loadPreservedTermsFile(File file, Map<String, String> map) {

        // A null or missing file is not an error: the map is left unchanged and nothing is logged.
        if (file == null || !file.exists()) {
            return;
        }

        try {

            int count = 0;
            String line = null;
            BufferedReader reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) {
                
                // The whole line is lower-cased before splitting, so both the term and its
                // preserved form are stored in lower case.
                line = line.trim().toLowerCase();
                if (line.equals("") || line.startsWith("#")) {
                    continue;
                }

                String[] tokens = ConceptAnalyzer.tab_pattern.split(line);
                // Lines that do not split into exactly two fields are dropped without logging.
                // Only the first line for a term counts, because later duplicates fail the
                // containsKey check, and entries already in the passed map win over the file.
                if (tokens.length == 2) {
                    //term is lower-cased and trimmed
                    String term = tokens[0].trim();
                    if(!map.containsKey(term)) {
                        map.put(term, tokens[1].trim());
                        count++;
                    }
                }
            }

            reader.close();

            LOGGER.info("loaded preserved phrases from " + file.getCanonicalPath() + ", count: " + count);
        } catch (Exception e) {
            LOGGER.error("error in loading preserved phrases from " + file, e);
        }
    }

}
