/*
 * Contract mapping a normalized synonym string to concept ids, optionally with an int
 * doSplitSentences setting.
 */
package com.selrilin.query.kb;

import java.util.List;

public interface ISynonymConceptMap {

    public List<String> getConceptsForNormalizedSynonym(String str_in);

    public List<String> getConceptsForNormalizedSynonym(String str_in, int doSplitSentences);
}
