/*
 * Data handed to the tree page: the rows to show in order, the selected node with its relations,
 * and domain counts that TxnViewMgr.setStats fills in directly through the public fields.
 */
package com.selrilin.txn.view;

import java.util.ArrayList;
import java.util.List;

public class TreeView
{
    public int total_concepts;
    public int total_new_concepts;
    public int total_rel_concepts;
    public int total_new_rel_concepts;
    public int total_hier_relations;
    public int total_sem_relations;
    
    /**
     * Rows in display order; setPathList replaces the list itself rather than copying into it.
     */
    private List<Node> pathList=new ArrayList<Node>();
    private Node selectedNode;
    /**
     * Empty unless a selected path was resolved; setSeletecNodeRelations replaces the list.
     */
    private List<Relation> selectedNodeRels=new ArrayList<Relation>();
    
    public List<Node> getPathList()
    {
        return pathList;
    }
    
    public void setPathList(List<Node> paths)
    {
        pathList=paths;
    }
    
    public void addPath(Node path)
    {
        pathList.add(path);
    }
    
    public Node getSelectedNode()
    {
        return selectedNode;
    }
    
    public void setSelectedNode(Node node)
    {
        selectedNode=node;
    }
    
    public void setSeletecNodeRelations(List<Relation> rels)
    {
        selectedNodeRels=rels;
    }
    
    public List<Relation> getSelectedNodeRelations()
    {
        return selectedNodeRels;
    }
}
