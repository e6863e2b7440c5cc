/*
 * Names the operator symbols and datatype names used in the rec-rules file, and maps datatype
 * names to the numbers RuleManager switches on.
 */
package com.selrilin.cre;

import java.util.HashMap;
import java.util.Map;

public class Operator {

    public static final String EQUAL = "=";
    public static final String NOT_EQUAL = "!=";
    public static final String GREATER_THAN = ">";
    public static final String GREATER_THAN_EQUAL = ">=";
    public static final String LESS_THAN = "<";
    public static final String LESS_THAN_EQUAL = "<=";
    public static final String BETWEEN_NUMS = "<>";
    public static final String NOT_BETWEEN_NUMS = "!<>";
    public static final String IN = "in";
    public static final String NOT_IN = "notin";
    /**
     * RuleManager compares operator symbols with equals, so case matters: "olderThan" and "in"
     * must match exactly.
     */
    public static final String DATE_OLDER = "olderThan";


    /**
     * Marks an unrecognised type; CreTaxon adds no condition for it.
     */
    public static final int TYPE_UNKNOWN = 0;

    public static final String NUMBER_TYPE = "number";
    public static final int TYPE_NUMBER = 1;

    public static final String STRING_TYPE = "string";
    public static final int TYPE_STRING = 2;

    public static final String BOOLEAN_TYPE = "boolean";
    public static final int TYPE_BOOLEAN = 3;

    public static final String DATE_TYPE = "date";
    public static final int TYPE_DATE = 4;

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static Map<String,Integer> typeMap;

    static {
        typeMap = new HashMap();
        typeMap.put(NUMBER_TYPE, TYPE_NUMBER);
        typeMap.put(STRING_TYPE, TYPE_STRING);
        typeMap.put(BOOLEAN_TYPE, TYPE_BOOLEAN);
        typeMap.put(DATE_TYPE, TYPE_DATE);
    }

    public static int typeStringToTypeNumber(String str) {
        // Lowercased first, so "Number" and "NUMBER" both give TYPE_NUMBER; any other string gives
        // TYPE_UNKNOWN.
        str = str.toLowerCase();
        if (typeMap.containsKey(str)) {
            return typeMap.get(str);
        }
        return TYPE_UNKNOWN;
    }
}
