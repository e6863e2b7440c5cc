/*
 * Singleton entry point: init() creates the instance, and its constructor loads CreTaxon. Each
 * query builds a fresh GuidelineManager that reads that shared taxon. main loads it and runs
 * test(), which prints the guidelines and matched recommendations for a sample imuid and parameter
 * set.
 */
package com.selrilin.cre;

import com.selrilin.cre.input.Patient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RuleEngine {

    private static final Logger LOGGER = Logger.getLogger(RuleEngine.class);

    private static RuleEngine _instance = null;

    private RuleEngine() {
        CreTaxon.init();
    }

    public static void init() {
        // Only the first call loads; later calls keep the existing instance.
        if (_instance == null) {
            _instance = new RuleEngine();
        }
    }

    public static RuleEngine get() {
        return _instance;
    }

    /**
     * A new GuidelineManager per call holds no data of its own.
     */
    public List<Guideline> getGuideline(String imuid) {
        GuidelineManager gm = new GuidelineManager();
        return gm.getGuideline(imuid);
    } 

    public Map<String,Recommendation> getRecommendations(String imuid, Map<String,Object> params) {
        GuidelineManager gm = new GuidelineManager();
        return gm.getRecommendations(imuid, params);
    }

    public Map<String,Recommendation> getRecommendations(String imuid, Patient patient) {
        GuidelineManager gm = new GuidelineManager();
        return gm.getRecommendations(imuid, patient);
    }

    public static void main(String[] args) {
        init();
        test();
    }

    private static void test() {

        List<Guideline> gls = get().getGuideline("2790981");
        for (Guideline gl : gls) {
            System.out.println(gl);
        }

        // Keys are lowercase to match the lowercased variable names read from the rec-rules file.
        Map<String, Object> params = new HashMap();
        params.put("gender", "female");
        params.put("age", new Double(50));

        Map<String,Recommendation> recs = get().getRecommendations("2790981", params);
        for (String rec_id : recs.keySet()) {
            Recommendation rec = recs.get(rec_id);
            System.out.println(rec_id + " -> " + rec);
        }

    }
}
