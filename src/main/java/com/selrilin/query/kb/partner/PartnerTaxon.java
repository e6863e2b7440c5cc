/*
 * Holds one partner's concept nodes keyed by concept id. Each lookup wires the node's relation
 * entries to the related nodes found in the same taxon.
 */
package com.selrilin.query.kb.partner;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptRelation;
import com.selrilin.query.kb.IConceptTaxon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PartnerTaxon implements IConceptTaxon
{
	private static final Logger LOGGER = Logger.getLogger(PartnerTaxon.class);
	
	/**
	 * Filled through addConceptNode. Putting an id again replaces the earlier node.
	 */
	public Map<String, CTNode> con_map = new HashMap<String, CTNode>();
	
	public void addConceptNode(String id, CTNode node)
	{
		con_map.put(id, node);
	}
	
	@Override
	public CTNode getConceptNode(String id, boolean include_syn)
	{
		try {
			// get node
			CTNode node = con_map.get(id);
			
			if (node!=null)
			{
				Map<String, List<ConceptRelation>> map = node.getConceptRelations();
				// Relation links are resolved again on every lookup, so relations added since an
				// earlier lookup get linked the next time. Related ids absent from this taxon stay
				// unlinked.
				for (String rela_id : map.keySet())
				{
					List<ConceptRelation> list = map.get(rela_id);
					for (ConceptRelation cr : list)
					{
						CTNode rel_node = con_map.get(cr.getConceptId());
						if (rel_node!=null)
						{
							cr.setRelatedConcept(rel_node);
							cr.setRelaId(rela_id);
						}
					}
				}
			}
			return node;
		}catch (Exception e){
			LOGGER.warn(e,e);
		}
		return null;
	}

	@Override
	public CTNode getConceptNode(String id)
	{
		return getConceptNode(id, false);
	}
}
