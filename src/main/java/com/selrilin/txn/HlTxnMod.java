/*
 * Adds concepts from a tab-separated id/term file to the shared ConceptTaxon and SynonymConceptMap
 * singletons, and records the ids it added. A line is skipped when its normalized term is already
 * a synonym or its id is already a concept, so the first source of either wins. Terms are
 * normalized with the analyzer held by SynonymConceptMap itself.
 */
package com.selrilin.txn;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.SynonymConceptMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class HlTxnMod
{
    private static final Logger LOGGER = Logger.getLogger(HlTxnMod.class);

    /**
     * Holds only the ids this object registered, accumulated across all loadConcepts calls.
     */
    private Set<String> idSet = new HashSet<String>();
    private ConceptAnalyzer analyzer;

    public HlTxnMod()
    {
        analyzer = SynonymConceptMap.getInstance().getAnalyzer();
    }

    /**
     * Returns the live set, so later loads show up in a set obtained earlier.
     */
    public Set<String> getConceptIds()
    {
        return idSet;
    }

    public void loadConcepts(File file)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while((line = reader.readLine()) != null)
            {
                if(!line.trim().equals("") && !line.startsWith("#"))
                {
                    // StringUtils.split treats adjacent tabs as one separator, so "id\t\tterm"
                    // still yields the id and the term.
                    String[] tokens = StringUtils.split(line, '\t');
                    String id = tokens[0].trim();
                    String term = tokens[1].trim();

                    String norm = analyzer.normalizeString(analyzer.prefilter(term));

                    if(SynonymConceptMap.getInstance().hasNormalizedSynonym(norm) || ConceptTaxon.getInstance().hasConcept(id))
                    {
                        System.out.println("skip duplicate\t" + line);
                    }
                    else
                    {
                        CTNode con = new CTNode(id);
                        con.setCFN(term);
                        con.setMN(term);

                        // The concept and its synonym are registered together, so every id added
                        // here is also reachable through its normalized term.
                        ConceptTaxon.getInstance().addConcept(id, con);
                        SynonymConceptMap.getInstance().addNormalizedSynonym(norm, id);

                        idSet.add(id);
                    }
                }
            }
            reader.close();

            LOGGER.info("loaded " + idSet.size() + " concepts from " + file.getCanonicalPath());
        }
        catch(Exception e)
        {
            // An error stops the load; concepts added before it stay registered and in idSet.
            LOGGER.error("error in loading concept file; " +e, e);
        }
    }

}
