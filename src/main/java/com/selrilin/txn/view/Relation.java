/*
 * Pair of a relation name and a concept's text, shown as "rela: concept" in the selected node's
 * relation list.
 */
package com.selrilin.txn.view;

public class Relation
{
    private String rela="";
    private String concept="";
    
    public Relation(String rela, String concept)
    {
        this.rela=rela;
        this.concept=concept;
    }
    
    public String getRela()
    {
        return rela;
    }
    
    public String getConcept()
    {
        return concept;
    }
    
    public String toString()
    {
        return rela+": "+concept;
    }
}
