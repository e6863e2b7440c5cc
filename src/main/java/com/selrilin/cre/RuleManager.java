/*
 * Turns rec-rules file fields into condition objects, and picks from a recommendation's rules the
 * first one whose conditions all hold for a parameter map.
 */
package com.selrilin.cre;

import com.selrilin.cre.cond.BetweenNumbersCdn;
import com.selrilin.cre.cond.BooleanEqualCdn;
import com.selrilin.cre.cond.Condition;
import com.selrilin.cre.cond.DateOlderThan;
import com.selrilin.cre.cond.EqualCdn;
import com.selrilin.cre.cond.GreaterCdn;
import com.selrilin.cre.cond.GreaterEqualCdn;
import com.selrilin.cre.cond.InCdn;
import com.selrilin.cre.cond.LessCdn;
import com.selrilin.cre.cond.LessEqualCdn;
import com.selrilin.cre.cond.NotBetweenNumbersCdn;
import com.selrilin.cre.cond.NotEqualCdn;
import com.selrilin.cre.cond.NotInCdn;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RuleManager {
    private static final Logger LOGGER = Logger.getLogger(RuleManager.class);

    /**
     * The supported pairs are: "=" with number, string or boolean; "!=" with number or string;
     * ">", ">=", "<", "<=" and the two range operators with number; "in" and "notin" with string,
     * taking the whole list; "olderThan" with date, taking an integer and a string. Any other pair
     * returns null without a log entry, and only an unknown operator is logged. Single-value
     * operators ignore extra values.
     */
    public static Condition createRuleCondition(String op, int datatype, List<String> values) throws Exception
    {
        Condition cdn = null;
        if (op.equals(Operator.EQUAL)) {
            // A non-numeric value throws NumberFormatException here rather than returning null.
            if (datatype == Operator.TYPE_NUMBER) cdn = new EqualCdn(Double.parseDouble(values.get(0)));
            else if (datatype == Operator.TYPE_STRING) cdn = new EqualCdn(values.get(0));
            else if (datatype == Operator.TYPE_BOOLEAN) cdn = new BooleanEqualCdn(values.get(0));
        }
        else if (op.equals(Operator.NOT_EQUAL)) {
            if (datatype == Operator.TYPE_NUMBER) cdn = new NotEqualCdn(Double.parseDouble(values.get(0)));
            else if (datatype == Operator.TYPE_STRING) cdn = new NotEqualCdn(values.get(0));
        }
        else if (op.equals(Operator.GREATER_THAN)) {
            if (datatype == Operator.TYPE_NUMBER) cdn = new GreaterCdn(Double.parseDouble(values.get(0)));
        }
        else if (op.equals(Operator.GREATER_THAN_EQUAL)) {
            if (datatype == Operator.TYPE_NUMBER) cdn = new GreaterEqualCdn(Double.parseDouble(values.get(0)));
        }
        else if (op.equals(Operator.LESS_THAN)) {
            if (datatype == Operator.TYPE_NUMBER) cdn = new LessCdn(Double.parseDouble(values.get(0)));
        }
        else if (op.equals(Operator.LESS_THAN_EQUAL)) {
            if (datatype == Operator.TYPE_NUMBER) cdn = new LessEqualCdn(Double.parseDouble(values.get(0)));
        }
        else if (op.equals(Operator.BETWEEN_NUMS)) {
            // Needs two values; with only one, values.get(1) throws IndexOutOfBoundsException,
            // which CreTaxon catches for that line.
            if (datatype == Operator.TYPE_NUMBER) cdn = new BetweenNumbersCdn(Double.parseDouble(values.get(0)), Double.parseDouble(values.get(1)));
        }
        else if (op.equals(Operator.NOT_BETWEEN_NUMS)) {
            if (datatype == Operator.TYPE_NUMBER) cdn = new NotBetweenNumbersCdn(Double.parseDouble(values.get(0)), Double.parseDouble(values.get(1)));
        }
        else if (op.equals(Operator.IN)) {
            if (datatype == Operator.TYPE_STRING) cdn = new InCdn(values);
        }
        else if (op.equals(Operator.NOT_IN)) {
            if (datatype == Operator.TYPE_STRING) cdn = new NotInCdn(values);
        }
        else if (op.equals(Operator.DATE_OLDER)) {
            if (datatype == Operator.TYPE_DATE) cdn = new DateOlderThan(Integer.parseInt(values.get(0)), values.get(1));
        }
        else {
            LOGGER.warn("unknown operator: " + op);
        }

        if (cdn != null) {
            cdn.setDatatype(datatype);
        }

        return cdn;
    } 

    /**
     * Rules are tried in the map's iteration order, and null comes back when none match. A
     * variable missing from params counts as not met: for a rule on age and gender, params with
     * only age reach at most yes_count 1, below 2, so the rule is skipped. A rule with no
     * conditions matches any params.
     */
    public static Rule checkRules(Map<String,Rule> ruleMap, Map<String,Object> params) {
        for (Rule rule : ruleMap.values()) {
            Map<String,Condition> conditions = rule.getConditions();
            int yes_count = 0;
            for (String variable : conditions.keySet()) {
                Condition cdn = conditions.get(variable);
                Object value = params.get(variable);
                // isTrue only ever sees non-null values.
                if (value != null)
                if (cdn.isTrue(value)) {
                    yes_count++;
                }
            }
            if (yes_count == conditions.size()) {
                //returns the first rule that all conditions are matched with provided params
                return rule;
            }
        }
        return null;
    }
}
