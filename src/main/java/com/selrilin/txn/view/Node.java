/*
 * Display row for one taxonomy concept: a fixed id and name, plus a label, id path and selection
 * flag that TxnViewMgr sets while building a TreeView, and an optional UmlsCon that drives the
 * child and new-concept checks.
 */
package com.selrilin.txn.view;

import com.selrilin.txn.health.UmlsCon;

public class Node implements Comparable
{
    private String id;
    private String name;
    
    private String label;
    private String id_path;
    
    private UmlsCon concept;
    
    private boolean selected;
    
    public Node(String id, String name)
    {
        this.id=id;
        this.name=name;
    }
    
    public String getId()
    {
        return id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setLabel(String l)
    {
        label=l;
    }
    
    public String getLabel()
    {
        return label;
    }
    public void setIdPath(String path)
    {
        id_path=path;
    }
    public String getIdPath()
    {
        return id_path;
    }
    
    public void setSelected(boolean b)
    {
        selected=b;
    }
    public boolean isSelected()
    {
        return selected;
    }
    
    /**
     * Delegates to the attached concept, so setConcept must have been called; toString depends on
     * this too.
     */
    public boolean isNewConcept()
    {
        return concept.isNewConcept();
    }
    
    public void setConcept(UmlsCon con)
    {
        concept=con;
    }
    
    public UmlsCon getConcept()
    {
        return concept;
    }
    
    /**
     * A node without a concept reports no children.
     */
    public boolean hasChild()
    {
        if(concept!=null)
            return concept.getChildren().size()>0;
        return false;
    }
    
    /**
     * Casts o to Node and compares names, so both names must be non-null.
     */
    public int compareTo(Object o)
    {
        // case-insensitive ordering by name
        String name2=((Node)o).getName();
        
        return name.compareToIgnoreCase(name2);
    }
    
    public String toString()
    {
        return id+"|"+name+"|"+label+"|"+id_path+"|"+selected+"|"+isNewConcept();
    }
}
