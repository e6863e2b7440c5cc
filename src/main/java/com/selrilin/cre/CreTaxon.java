/*
 * Loads a shared in-memory index of guidelines, recommendations and rules from two tab-separated
 * files in a directory named by the "qe" config. init() builds the one instance: the constructor
 * resolves the file paths, then loadTaxon reads the guideline file before the rec-rules file,
 * because a rec-rules line is dropped unless its guideline id is already loaded. Queries go from
 * an imuid to guideline ids through imuidGidMap and then to guidelineMap, or from a rec id to
 * recMap. get() returns null until init() has run.
 */
package com.selrilin.cre;

import com.selrilin.cre.cond.Condition;
import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CreTaxon
{
    private static final Logger LOGGER = Logger.getLogger(CreTaxon.class);
    /**
     * Pattern.split drops trailing empty strings, and loadGuidelines trims the line first, so
     * "7\tT\tA\tD\tL\t" with an empty imuid field yields five tokens, not six.
     */
    public static Pattern tab_pattern = Pattern.compile("\\t");

    private static CreTaxon _instance = null;

    /**
     * Built from kb_dir and tx_cr_subdir; the two data files are only set when this directory
     * exists.
     */
    private File dir; //taxondir

    private File guidelineFile;
    private File recRuleFile;

    private Map<Integer,Guideline> guidelineMap;
    /**
     * Inverse of each Guideline's imuid set, filled in the same step that fills guidelineMap, so
     * every id here has an entry there.
     */
    private Map<String,Set<Integer>> imuidGidMap; // for getGuideline(imuid)
    /**
     * Keyed across all guidelines, so one rec id used under two guidelines is a single object.
     */
    private Map<String,Recommendation> recMap;

    /**
     * A missing config key or directory leaves that file null, which loadTaxon treats as nothing
     * to load rather than an error.
     */
    private CreTaxon()
    {
        Config config = Config.getConfig("qe");

        String kbdir = config.getValue("kb_dir");

        String subdir = config.getValue("tx_cr_subdir");
        if (subdir != null ) {
            dir= new File(kbdir, subdir);
            if (dir.exists()) {
                String gl = config.getValue("tx_cr_guideline_file");
                if (gl != null) guidelineFile = new File(dir, gl);
                String rec = config.getValue("tx_cr_rec_rules_file");
                if (rec != null) recRuleFile = new File(dir, rec);
                
            }
        }
    }

    /**
     * initialize CreTaxon instance
     */
    public static void init()
    {
        // Later calls do nothing, even if the first call found no files to load.
        if (_instance == null)
        {
            try {
                _instance = new CreTaxon();
                _instance.loadTaxon();
            }
            catch (Exception e) {
                // Logged, not rethrown; if the constructor threw, get() keeps returning null.
                LOGGER.error("failed init cretaxon: " + e, e);
            }
        }
    }

    public static CreTaxon get()
    {
        return _instance;
    }

    /**
     * An unknown imuid gives an empty list; the order follows a HashSet of ids, not the order in
     * the file.
     */
    public List<Guideline> getGuideline(String imuid)
    {
        List<Guideline> list = new ArrayList();
        if (imuidGidMap.containsKey(imuid)) {
            Set<Integer> gids = imuidGidMap.get(imuid);
            for (Integer gid : gids) {
                list.add(guidelineMap.get(gid));
            }
        }
        return list;
    }

    public Recommendation getRecommendation(String rec_id)
    {
        return recMap.get(rec_id);
    }


    private void loadTaxon() {
        guidelineMap = new HashMap();
        imuidGidMap = new HashMap();
        recMap = new HashMap();

        if (guidelineFile != null && guidelineFile.exists()) {
            loadGuidelines();
        }

        if (recRuleFile != null && recRuleFile.exists()) {
            loadRecsAndRules();
        }
    }

    /**
     * Fields are id, title, author, date, link and imuid. A guideline spans one line per imuid;
     * the first line for an id fixes its title, author, date and link, and later lines only add
     * imuids.
     */
    private void loadGuidelines()
    {
        BufferedReader reader = null;
        String f = null;
        try {
            f = guidelineFile.getCanonicalPath();
            LOGGER.debug("loading guidelines file " + f);
            reader = new BufferedReader(new FileReader(guidelineFile));
            String line = null;

            int imuid_count = 0;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.equals("") || line.startsWith("#"))
                {
                    continue;
                }
                String[] tokens = tab_pattern.split(line);
                if (tokens.length > 5) {
                    try {
                        // A bad id or date is logged and skips only this line.
                        int gl_id = Integer.parseInt(tokens[0].trim());

                        Guideline gl = null;
                        if (guidelineMap.containsKey(gl_id)) {
                            gl = guidelineMap.get(gl_id);
                        }
                        else {
                            Date date = CreTaxonBuilder.date_format.parse(tokens[3]);
                            gl = new Guideline(gl_id,
                                            tokens[1].trim(), tokens[2].trim(), date, tokens[4].trim());
                            guidelineMap.put(gl_id, gl);
                        }

                        String imuid = tokens[5].trim();
                        if (imuid.length()>0) {
                            gl.addImuid(imuid);
                            imuid_count++;

                            Set<Integer> gidset = imuidGidMap.get(imuid);
                            if (gidset == null) {
                                gidset = new HashSet();
                                imuidGidMap.put(imuid, gidset);
                            }
                            gidset.add(gl_id);
                        }

                    }
                    catch (Exception e) {
                        LOGGER.error(e, e);
                    }
                }
            }
            reader.close();
            LOGGER.info("loaded guidelines=" + guidelineMap.size() + " imuids=" + imuid_count);
        }
        catch (Exception e) {
            // An I/O failure stops reading; lines already loaded stay in the maps.
            LOGGER.error("error in loading file: " + f + "; " + e);
        }
    }

    /**
     * Fields are guideline id, rec id, rec name, link, rule id, variable, operator, datatype, then
     * the values. Each line adds one condition, and lines are grouped into rules by rule id within
     * a recommendation.
     */
    private void loadRecsAndRules()
    {
        BufferedReader reader = null;
        String f = null;

        try {
            f = recRuleFile.getCanonicalPath();
            LOGGER.debug("loading rec-rules file " + f);
            reader = new BufferedReader(new FileReader(recRuleFile));
            int rec_count = 0, rule_count =0, condition_count = 0;
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.equals("") || line.startsWith("#")) continue;
                try {
                    String[] tokens = tab_pattern.split(line);
                    // Nine fields minimum, so at least one value.
                    if (tokens.length <= 8) {
                        LOGGER.debug("invalid line: " + line);
                        continue;
                    }
                    int gl_id = Integer.parseInt(tokens[0].trim());
                    Guideline gl = guidelineMap.get(gl_id);
                    if (gl == null) {
                        LOGGER.debug("unknown guideline: " + gl_id);
                        continue;
                    }
                    String rec_id = tokens[1].trim();
                    String rec_name = tokens[2].trim();
                    
                    if (rec_id.length() == 0 || rec_name.length() == 0) {
                        LOGGER.debug("invalid recommendation: " + line);
                        continue;
                    }

                    // Only the first line for a rec id sets its link and attaches it to a
                    // guideline; a later line naming another guideline adds conditions without
                    // attaching the rec to that guideline.
                    Recommendation rec = recMap.get(rec_id);
                    if (rec == null) {
                        rec = new Recommendation(rec_id, rec_name);
                        rec.setLink(tokens[3].trim());
                        recMap.put(rec_id, rec);
                        rec_count++;
                        gl.addRecommendation(rec_id);
                    }

                    String rule_id = tokens[4].trim();
                    // The same rule id under two recs gives two separate Rule objects.
                    Rule rule = rec.getRule(rule_id);
                    if (rule == null) {
                        rule = new Rule(rule_id);
                        rec.addRule(rule_id, rule);
                        rule_count++;
                    }

                    // Lowercased, so parameter maps passed to checkRules need lowercase keys to
                    // match.
                    String variable = tokens[5].trim().toLowerCase();
                    String op = tokens[6].trim();
                    int datatype = Operator.typeStringToTypeNumber(tokens[7].trim());

                    // An unknown datatype gives 0. No condition is added, although the rec and
                    // rule still exist. A rule left with no conditions matches any params in
                    // checkRules, since 0 met equals 0 required.
                    if (datatype > 0) {
                        List<String> values = new ArrayList();
                        for (int i=8; i<tokens.length; i++) {
                            if (datatype == Operator.TYPE_STRING) {
                                values.add(tokens[i].trim().toLowerCase());
                            }
                            else {
                                values.add(tokens[i].trim());
                            }
                        }
                        // Null for an unsupported operator and type pair; bad numbers or missing
                        // values throw, and the catch below skips this line.
                        Condition cdn = RuleManager.createRuleCondition(op, datatype, values);
                        if (cdn != null) {
                            // Keyed by variable, so "age > 40" followed by "age < 60" in one rule
                            // leaves only "< 60", while condition_count counts two.
                            rule.addContion(variable, cdn);
                            condition_count++;
                        }
                    }
                }
                catch (Exception e) {
                    LOGGER.error(e, e);
                }
            }
            reader.close();
            LOGGER.info("loaded recs=" + rec_count + " rules=" + rule_count + " conditins=" + condition_count);
        }
        catch (Exception e) {
            LOGGER.error("error in loading file: " + f + "; " + e);
        }
    }


    public static void main(String[] args)
    { 
        init();
    }

}
