/*
 * Holds a rule id and one condition per variable name; RuleManager.checkRules treats the rule as
 * met when every condition holds.
 */
package com.selrilin.cre;

import com.selrilin.cre.cond.Condition;

import java.util.HashMap;
import java.util.Map;

public class Rule {
    private String id;
    private Map<String,Condition> conditionMap;  //map variable name -> condition

    public Rule(String id) {
        conditionMap = new HashMap();
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * A second condition for the same variable replaces the first.
     */
    public void addContion(String variable, Condition cdn) {
        conditionMap.put(variable, cdn);
    }

    public Map<String,Condition> getConditions() {
        return conditionMap;
    }

    public String toString(){
        return id + ": " + conditionMap.keySet();
    }

}
