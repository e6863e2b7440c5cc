package com.selrilin.cre;

import java.util.HashMap;
import java.util.Map;

/**
 * A recommendation of a guideline, with the rules under which it applies; it applies when any one
 * of its rules holds.
 */
public class Recommendation {
    private String id;
    private String name;
    private String link;
    private Map<String,Rule> rules;  //rule id -> rule

    /**
     * Rules are kept by id; adding a rule under an id already present replaces the earlier rule.
     */
    public Recommendation(String id, String name) {
        rules = new HashMap();
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setLink(String l) {
        link = l;
    }

    public String getLink() {
        return link;
    }

    public Rule getRule(String rule_id) {
        return rules.get(rule_id);
    }

    public void addRule(String rule_id, Rule rule) {
        rules.put(rule_id, rule);
    }

    /**
     * The live map, so changes made through it are kept; its iteration order is not fixed.
     */
    public Map<String,Rule> getRules() {
        return rules;
    }

    public String toString() {
        return id + ":" + name + "|" + link + "|" + rules.values();
    }

}
