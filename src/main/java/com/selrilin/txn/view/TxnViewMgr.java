/*
 * Builds tree views of a UMLS taxonomy held by a single UmlsDomain. Construction loads the
 * subtrees, keeps the domain's concept map and related-concept map, and makes a name-sorted list
 * of root nodes. getViewData either lists just the roots or, for a dash-joined id path, expands
 * one root down that path, lists the last node's children and gathers its relations; both fill the
 * domain counts through setStats. Each call builds new Node objects, so labelling or selecting
 * them leaves the shared maps and root list unchanged.
 */
package com.selrilin.txn.view;

import com.selrilin.txn.health.UmlsCon;
import com.selrilin.txn.health.UmlsConBase;
import com.selrilin.txn.health.UmlsDomain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TxnViewMgr
{
    private static final Logger LOGGER=Logger.getLogger(TxnViewMgr.class);
    
    private UmlsDomain domain;
    /**
     * Concepts inside the loaded subtrees by id; every row shown is looked up here.
     */
    private Map<String,UmlsCon> subConMap=new HashMap<String, UmlsCon>();
    /**
     * Concepts reached only through relations, used as a fallback when resolving relation targets.
     */
    private Map<String,UmlsCon> relConMap=new HashMap<String, UmlsCon>();
    /**
     * Roots carrying only id and name, sorted once by name; views rebuild them through
     * toRootNodePath.
     */
    private List<Node> rootNodes=new ArrayList<Node>();
    
    private static TxnViewMgr _instance;
    
    private TxnViewMgr()
    {
    	LOGGER.info("init taxonomy viewer...");
    	
    	domain=new UmlsDomain();
    	domain.loadSubtrees(true);
    	
    	subConMap=domain.getDomainMap();
    	
    	relConMap=domain.getDomainRelatedMap();
    	
    	List<String> roots=domain.getTopNodeIds();
		for(String root:roots)
		{
			// Each top node id is expected in the subtree map, since its preferred name is read at
			// once.
			UmlsConBase con=subConMap.get(root);
			Node node=new Node(root, con.getPreferredName());
			rootNodes.add(node);
		}
		Collections.sort(rootNodes);
		
		LOGGER.info("started txonomy viewer manager: subtrees="+rootNodes.size()+" concepts="+subConMap.size());
    }
    
    /**
     * Creates the shared instance on the first call and does nothing afterwards; get returns null
     * until this has run.
     */
    public static void init()
    {
    	if(_instance==null)
    		_instance=new TxnViewMgr();
    }
    
    public static TxnViewMgr get()
    {
    	return _instance;
    }
    
    /**
     * Fresh Node with the concept attached, or null for an id outside the subtree map, so callers
     * can skip ids that aren't loaded.
     */
    public Node getNode(String node_id)
    {
    	UmlsCon con=subConMap.get(node_id);
    	if(con!=null)
    	{
    		Node node=new Node(con.getCUI(), con.getPreferredName());
    		node.setConcept(con);
    		return node;
    	}
    	return null;
    }

    public Node getFullNode(String node_id)
    {
        UmlsCon con=subConMap.get(node_id);
        if(con!=null)
        {
            Node node=new Node(con.getCUI(), con.getPreferredName());
            node.setConcept(con);
            return node;
        }
        return null;
     }
    
    /**
     * Builds a new labelled root row whose id path is the root id alone; the stored root is used
     * only for its id.
     */
    private Node toRootNodePath(Node root)
    {
    	Node rootnew=getNode(root.getId());
    	setNodeLabel(rootnew,"");
        rootnew.setIdPath(root.getId());
        return rootnew;
    }
    
    public TreeView getViewData()
    {
    	TreeView view=new TreeView();
    	
    	for(Node root:rootNodes)
        {
        	Node rootnew=toRootNodePath(root);
            view.addPath(rootnew);
        }
    	
        setStats(view);
        
    	return view;
    }
    
    /**
     * Label is indent, then "+" for a concept with children or "-" otherwise, then the name; an
     * empty indent and a childless "Heart" give "-Heart".
     */
    private void setNodeLabel(Node node, String indent)
    {
        String head="-";
        if(node.hasChild())
        	head="+";
        node.setLabel(indent+head+node.getName());
    }
    
    private void setStats(TreeView view)
    {
        view.total_concepts=domain.getDomainTotalConceptCount();
        view.total_new_concepts=domain.getDomainTotalNewConceptCount();
        view.total_rel_concepts=domain.getDomainTotalRelatedConceptCount();
        view.total_new_rel_concepts=domain.getDomainTotalNewRelatedConceptCount();
        view.total_hier_relations=domain.getDomainTotalHierarchyRelationCount();
        view.total_sem_relations=domain.getDomainTotalSemanticRelationCount();
    }
    
    public TreeView getViewData(String sel_path)
    {
    	TreeView view=new TreeView();
    	
    	// The selected path is root and descendant ids joined by "-", e.g. "A-B-C" expands root A,
    	// then B, then C. A null path gives the plain root listing.
    	String[] sel_ids=sel_path==null ? new String[0] : sel_path.split("-");
    	String sel_root_id=null;
		if(sel_path!=null && sel_ids.length>0)
			sel_root_id=sel_ids[0];
    	
    	for(Node root:rootNodes)
        {
        	Node rootnew=toRootNodePath(root);
            view.addPath(rootnew);
            
        	// Only the root matching the path's first id is expanded; other roots stay single
        	// rows.
        	if(root.getId().equals(sel_root_id))
        	{
        		Node node=null; 
        		String indent="&nbsp;&nbsp;&nbsp;";
        		String path=rootnew.getId()+"-";
        		// Each later id adds one row, indented three more spaces, with an id path extended
        		// by its id: for "A-B-C", B gets "A-B" and C "A-B-C", and C's children get three
        		// more spaces and paths such as "A-B-C-X". Ids outside the subtree map are skipped
        		// without changing indent or path.
        		for(int i=1;i<sel_ids.length;++i)
        		{
        			node=getNode(sel_ids[i]);
        			if(node!=null)
        			{
        				setNodeLabel(node,indent);
        				node.setIdPath(path+node.getId());
        	            view.addPath(node);
        	            indent+="&nbsp;&nbsp;&nbsp;";
        	            path+=node.getId()+"-";
        			}
        		}
        		
        		// The selected node comes from the last path id, or is the root when that id
        		// wasn't found or the path named only the root.
        		Node sel_node=null;
        		if(node==null)
        			sel_node=rootnew;
        		else
        			sel_node=node;
        		sel_node.setSelected(true);
        		view.setSelectedNode(sel_node);
        		
        		UmlsCon con=sel_node.getConcept();
        		Set<String> ch_ids=con.getChildren();
        		List<Node> ch_nodes=new ArrayList<Node>();
        		for(String ch_id:ch_ids)
        		{
        			Node ch_node=getNode(ch_id);
        			if(ch_node!=null)
        			{
        				ch_nodes.add(ch_node);
        			}
        		}
        		// Children are sorted by name before labelling, so their rows appear
        		// alphabetically.
        		Collections.sort(ch_nodes);
        		for(Node ch_node:ch_nodes)
    			{
    				setNodeLabel(ch_node,indent);
    		    	ch_node.setIdPath(path+ch_node.getId());
    				view.addPath(ch_node);
    			}

        		List<Relation> rels=new ArrayList<Relation>();
        		Map<String, Set<String>> relmap=con.getRelationMap();
        		List<String> relas=new ArrayList<String>(relmap.keySet());
        		// Relation names are sorted; targets under one name follow the set's iteration
        		// order.
        		Collections.sort(relas);
        		for(String rela:relas)
        		{
        			Set<String> ids=relmap.get(rela);
        			List<String> ids_sort=new ArrayList<String>(ids);
        			for(String id:ids_sort)
        			{
                        // look in the subtree concepts first, then in the related ones
                        UmlsCon rcon=subConMap.get(id);
                        if(rcon==null)
                            rcon=relConMap.get(id);
                            
        				if(rcon==null)
        				{
        					LOGGER.debug("missing relation concept: "+id);
        					continue;
        				}
        				Relation relation=new Relation(rela, rcon.toString());
        				rels.add(relation);
        			}
        		}
        		view.setSeletecNodeRelations(rels);
        	}
        }
    	
        // Counts are the same for every view, whatever path was selected.
        setStats(view);
        
    	return view;
    }
    
    public static void main(String[] args)
    {
    	init();
    }
}
