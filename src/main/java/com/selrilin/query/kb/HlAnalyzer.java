/*
 * Contract to normalize a string or split it into analyzed parts.
 */
package com.selrilin.query.kb;

public interface HlAnalyzer
{
    public String normalizeString(String str_in) throws Exception;
    public String[] analyzeString(String str_in) throws Exception;
}
