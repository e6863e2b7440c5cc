package com.selrilin.cre;

import com.selrilin.cre.input.Patient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stateless facade over the CreTaxon singleton. It throws NullPointerException if CreTaxon.init
 * has not run.
 */
public class GuidelineManager {
    private static final Logger LOGGER = Logger.getLogger(GuidelineManager.class);

    public List<Guideline> getGuideline(String imuid)
    {
        return CreTaxon.get().getGuideline(imuid);
    }

    /**
     * Results are keyed by the id of the recommendation, since rule ids are local to a
     * recommendation. Only one rule per recommendation is reported, in the debug log.
     */
    public Map<String,Recommendation> getRecommendations(String imuid, Map<String,Object> params) {

        Map<String,Recommendation> found_recs = new HashMap();
        List<Guideline> gl_list = CreTaxon.get().getGuideline(imuid);
        for (Guideline gl : gl_list) {
            Set<String> rec_set = gl.getRecIdSet();
            for (String rec_id : rec_set) {
                Recommendation rec = CreTaxon.get().getRecommendation(rec_id);
                // A rec id with no loaded Recommendation would make rec null, but CreTaxon only
                // adds rec ids that it also puts in recMap.
                Rule rule = RuleManager.checkRules(rec.getRules(), params);
                if (rule != null) {
                    found_recs.put(rec_id, rec);
                    LOGGER.debug(rule.getId() + " -> " + rec);
                }
            }
        }
        return found_recs;
    }


    public Map<String,Recommendation> getRecommendations(String imuid, Patient patient) {
        return getRecommendations(imuid, patient.getParameters());
    }
}
