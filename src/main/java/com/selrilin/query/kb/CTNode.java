package com.selrilin.query.kb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CTNode corresponds to a MRREL concept_id in the meta-thesaurus.
 */
public class CTNode implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized nodes readable across builds; changing it makes
	 * previously serialized CTNode data fail to deserialize.
	 */
	static final long serialVersionUID = -1;
	
	private static final Log log = LogFactory.getLog(CTNode.class);
	
	/** Concept ID of the issuing meta-source. */
	private String concept_id;
	
	/** Concept full name */
	@Deprecated
	private String cfn;
	
	/** Concept medium name */
	@Deprecated
	private String mn;
	
	/** MRSTY STY */
	private List<String> stys;
	
	/** Semantic class ID */
	private int class_id;
	
	/**
	 * Taxonomy ID of the meta-source where this concept was derived.
	 */
	private int taxon_id = 1;
	
	
	/** Domain concept categories. */
	private Set<Integer> domain_id_set = new HashSet<Integer>();
	
	/** 
	 * Language-Name map keyed by language ID, 1 being English.
	 */
	private Map<Integer, ConRep> rep_map = new HashMap<Integer, ConRep>();
	
	@Deprecated
	private List<String> syns = new ArrayList<String>();

	private String preferName;
	private String sourceCid;
	private boolean isHealth = true;
	private Map<String, List<ConceptRelation>> relations = new HashMap<String, List<ConceptRelation>>();
	private boolean isComposite;
	private List<String> componentIds = new ArrayList<String>();
	private double gCount = 0; // Google search count
	private String medSpeaking;
	
	/** External codes keyed by taxonomy ID. */
	private Map<Integer, List<Xcode>> xcodeMap = new HashMap<Integer, List<Xcode>>();

	
	public CTNode(String cid)
	{
		concept_id = cid;
	}
	
	public String getConceptID()
	{
		return concept_id;
	}
	
	public Map<Integer, ConRep> getRepMap()
	{
		return rep_map;
	}

	/**
	 * Adds a name string to concept
	 * @param lng_id Language ID. Use lng_id=1 for English.
	 * @param type Type ID of the concept name. Use type=1 for CFN; any other value for MN.
	 * @param name Name
	 */
	public void addName(int lng_id, int type, String name)
	{
		if (!rep_map.containsKey(lng_id))
			rep_map.put(lng_id, new ConRep());
		
		// A later call for the same language and type replaces the earlier name rather than
		// keeping both.
		if (type == 1)
			rep_map.get(lng_id).cfn = name;
		else
			rep_map.get(lng_id).mn = name;
	}
	
	/**
	 * Sets ENG CFN
	 * @param n
	 */
	public void setCFN(String n)
	{
		addName(1, 1, n);
	}
	
	/**
	 * Gets ENG CFN, if any.
	 * @return
	 */
	public String getCFN()
	{
		return getCFN(1);
	}

	/**
	 * Gets CFN of matching language, if any, then returns English CFN by default.
	 * @param lng_id
	 * @return
	 */
	public String getCFN(int lng_id)
	{		
		ConRep rep = getRep(lng_id);
		return rep == null ? null : rep.cfn;
	}

	/**
	 * Sets ENG MN
	 * @param n
	 */
	public void setMN(String n)
	{
		addName(1, 2, n);
	}
	
	/**
	 * Gets ENG MN, if any
	 * @return
	 */
	public String getMN()
	{
		return getMN(1);
	}
	
	/**
	 * Gets MN of matching language, if any, then returns English MN by default.
	 * @param lng_id
	 * @return
	 */
	public String getMN(int lng_id)
	{
		ConRep rep = getRep(lng_id);
		return rep == null ? null : rep.mn;
	}
	
	/**
	 * Gets ENG CFN name, if none, for ENG MN.
	 * @return
	 */
	public String getConceptName()
	{
		return getConceptName(1);
	}
	
	/**
	 * Gets CFN name, if none, for MN.
	 * @param lng_id
	 * @return
	 */
	public String getConceptName(int lng_id)
	{
		ConRep rep = getRep(lng_id);
		
		if (rep == null)
			return null;
		else
			return (rep.cfn==null ? rep.mn : rep.cfn);
	}

	public String getPreferredName()
	{
		return preferName;
	}
	
	public void setPreferredName(String s)
	{
		preferName = s;
	}
	
	public String getSourceConceptId()
	{
		return sourceCid;
	}
	
	public void setSourceConceptId(String scid)
	{
		this.sourceCid = scid;
	}
	
	public void setClassId(int id)
	{
		class_id = id;
	}
	
	public void setSemanticClassId(String catid) throws Exception
	{
		// A non-numeric ID throws NumberFormatException and leaves class_id unchanged.
		class_id = Integer.parseInt(catid);
	}
	
	public int getClassId()
	{
		return class_id;
	}
	
	public Set<Integer> getDomainIds()
	{
		return domain_id_set;
	}
	
	public void setDomainIds(Set<Integer> set)
	{
		// The given set is stored by reference, not copied, and the domain checks read it
		// directly.
		this.domain_id_set = set;
	}
	
	/**
	 * Checks whether this concept belongs to the domain excluded from indexing (domain ID 78).
	 * @return
	 */
	public boolean isExcludedFromIndex()
	{
		return domain_id_set.contains(78);
	}
	
	/**
	 * Checks whether this concept name should be counted when collecting health term statistics.
	 * @return
	 */
	public boolean isConceptExcludedFromHealthStat()
	{
		return domain_id_set.contains(80);
	}
	
	public void setSemanticTypes(List<String> l)
	{
		stys = l;
	}
	
	public List<String> getSemanticTypes()
	{
		return stys;
	}
	
	public void addSynonym(int lng_id, String syn)
	{
		if (!rep_map.containsKey(lng_id))
			rep_map.put(lng_id, new ConRep());
		
		rep_map.get(lng_id).addSyn(syn);
	}
	
	/***
	 * Gets English synonyms, if any.
	 * @return
	 */
	public List<String> getSynonyms()
	{
		return getSynonyms(1);
	}
	
	/**
	 * Gets synonyms of matching language, if any, then returns English synonyms by default.
	 * @param lng_id
	 * @return
	 */
	public List<String> getSynonyms(int lng_id)
	{
		ConRep rep = getRep(lng_id);
		return rep == null ? null : rep.getSyns();
	}

	/**
	 * A language with no entry falls back to English (ID 1); null only when neither exists.
	 */
	private ConRep getRep(int lng_id)
	{
		if (rep_map.containsKey(lng_id))
			return rep_map.get(lng_id);
		else
			return rep_map.get(1); // default to ENG
	}
	
	/**
	 * Gets related concept nodes via specified relation type ID
	 * @param rela_id
	 * @return
	 */
	public List<CTNode> getRelations(String rela_id)
	{
		// A new list is built on each call, so changes to it do not touch the stored relations.
		// When the type has no relations it is empty, never null.
		List<CTNode> list = new ArrayList<CTNode>();
		
		if(relations.containsKey(rela_id))
		{
			List<ConceptRelation> conrels = relations.get(rela_id);
			for(ConceptRelation conrel: conrels)
			{
				list.add(conrel.getRelatedConcept());
			}
		}
		return list;
	}
	
	public List<CTNode> getRelations(int rela_id)
	{
		return getRelations(String.valueOf(rela_id));
	}

	/**
	 * Gets all <code>ConceptRelation</code>s of this concept node.
	 * @return
	 */
	public Map<String, List<ConceptRelation>> getConceptRelations()
	{
		return relations;
	}
	
	/***
	 * Gets the <code>ConceptRelation</code>s by rela_id
	 * @param rela_id
	 * @return
	 */
	public List<ConceptRelation> getConceptRelations(String rela_id)
	{
		// Unlike getRelations, this returns the stored list itself, or null when the type has no
		// relations.
		return relations.get(rela_id);
	}
	

	public List<ConceptRelation> getConceptRelations(int rela_id)
	{
		return relations.get(String.valueOf(rela_id));
	}

	public boolean hasRelation(String rela_id)
	{
		return relations.containsKey(rela_id);
	}
	
	/**
	 * Add concept relationship by containing composite concept and relation type.
	 * @param rela_id
	 * @param rel_con_id
	 * @param rank
	 * Default BNR is set to false by creating <code>ConceptRelation</code>.
	 */
	public boolean addRelationPointer(String rela_id, String rel_con_id, int rank)
	{
		List<ConceptRelation> list;
		// Relation types are keyed by string, and the int overloads convert with String.valueOf,
		// so 1001 and "1001" reach the same list.
		if (relations.containsKey(rela_id))
		{
			list = relations.get(rela_id);
			for (ConceptRelation rel : list)
			{
				String rel_cid = rel.getConceptId();
				// The same related concept is never stored twice under one relation type; a repeat
				// leaves the existing entry, rank included, untouched and returns false.
				if(rel_con_id.equals(rel_cid))
					return false;
			}
		}
		else
		{
			list = new LinkedList<ConceptRelation>();
			relations.put(rela_id, list);
		}
		
		ConceptRelation crb = new ConceptRelation();		
		crb.setConceptId(rel_con_id);
		crb.setRank(rank);
		list.add(crb);
		
		return true;
	}
	
	/**
	 * Add concept relationship by containing composite concept and relation type
	 * @param rela_id
	 * @param rel_con_id
	 * @param rank
	 * @param index
	 * @param bnr
	 */
	public boolean addRelationPointer(String rela_id, String rel_con_id, int rank, int index, boolean bnr)
	{
		List<ConceptRelation> list;
		
		if (relations.containsKey(rela_id))
		{
			list = relations.get(rela_id);
			for (ConceptRelation rel : list)
			{
				String rel_cid = rel.getConceptId();
				// The same duplicate rule as the two-argument form applies; the index is only used
				// when the concept is new for this type.
				if(rel_con_id.equals(rel_cid))
					return false;
			}
		}
		else
		{
			list = new LinkedList<ConceptRelation>();
			relations.put(rela_id, list);
		}
		
		ConceptRelation crb = new ConceptRelation();		
		crb.setConceptId(rel_con_id);
		crb.setRank(rank);
		crb.setBnr(bnr);
		// index is a position in the LinkedList and must lie between 0 and the current size; 0
		// puts this relation ahead of all existing ones of that type.
		list.add(index, crb);
		
		return true;
	}
	
	/**
	 * 
	 * @param rela_id
	 * @param rel_con_id
	 * @param rank
	 * @param rank1
	 * @param rank2
	 * @param bnr whether a bnr relation
	 */
	public boolean addRelationPointer(String rela_id, String rel_con_id, int rank, int rank1, int rank2, boolean bnr)
	{
		List<ConceptRelation> list;
		
		if (relations.containsKey(rela_id))
		{
			list = relations.get(rela_id);
			for (ConceptRelation rel: list)
			{
				String rel_cid = rel.getConceptId();
				if(rel_con_id.equals(rel_cid))
					return false;
			}
		}
		else
		{
			list = new LinkedList<ConceptRelation>();
			relations.put(rela_id, list);
		}
		
		ConceptRelation crb = new ConceptRelation();		
		crb.setConceptId(rel_con_id);
		crb.setRank(rank);
		crb.setRankAuto1(rank1);
		crb.setRankAuto2(rank2);
		crb.setBnr(bnr);
		// Unlike the index form, this always appends, so relations keep their insertion order.
		list.add(crb);
		
		return true;
	}
	
	
	/**
	 * Get all concept relationships as formatted string list by relation id
	 */
	public String getRelationsAsString(String rela_id)
	{
		StringBuffer sb = new StringBuffer();
		
			List<ConceptRelation> list = relations.get(rela_id);
			if (list != null)
			{
				sb.append(rela_id + ": ");
				for (ConceptRelation relation: list)
				{
					sb.append(relation.toString() + ", ");
				}
			}
		return sb.toString();
	}
	
	/**
	 * Gets the counts of the relations defined for this concept's class, tab-separated.
	 * @return
	 */
	public String getClassRelationCountsAsString()
	{
		StringBuffer stat = new StringBuffer();
		
		int[] rels = CTRelation.getClassRelaIdArray(class_id);
		if (rels != null)
		{
			for (int i=0; i< rels.length; i++)
			{
				// One column per relation ID of the class, in the order CTRelation gives them,
				// with 0 for an absent type. For example, three IDs holding 2, 0 and 5 relations
				// give "2\t0\t5\t", trailing tab included. An unknown class gives an empty string.
				List<ConceptRelation> list = relations.get(String.valueOf(rels[i]));
				if (list == null)				
					stat.append("0\t");
				else
					stat.append(list.size() + "\t");
			}
		}
		
		return stat.toString();
	}
	
	/**
	 * Gets mapping between id and relation name, pertaining to all concepts in relationship with this concept.
	 * @return <concept_id, relation name>
	 */
	public Map<String, String> getConceptRelationshipMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		Set<String> relationidset = relations.keySet();
		for (String key: relationidset) // key=RELA_ID
		{
			List<ConceptRelation> crlist = relations.get(key);
			for (ConceptRelation cr: crlist)
			{
				// One related concept linked by several relation types keeps only one name. The
				// survivor depends on HashMap key order, not on any ranking.
				map.put(cr.getRelatedConcept().getConceptID(), CTRelation.RELA_NAME_MAP.get(key));
			}
		}
		return map;
	}
	
	/**
	 * Gets relation names of all concepts related to the parent concepts (relation type 1001) of this concept.
	 * 
	 * @return <concept_id, relation name>
	 */
	public Map<String, String> getParentConceptRelationshipMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		List<CTNode> parents = getRelations(1001);
		for (CTNode parent: parents)
		{
			Map<String, List<ConceptRelation>> prelations = parent.getConceptRelations();
			
			Set<String> relationidset = prelations.keySet();
			for (String key: relationidset) // key=RELA_ID
			{
				List<ConceptRelation> crlist = prelations.get(key);
				for (ConceptRelation cr: crlist)
				{
					// Entries from later parents overwrite earlier ones for the same concept ID,
					// so a concept shared by several parents ends with a single name.
					map.put(cr.getRelatedConcept().getConceptID(), CTRelation.RELA_NAME_MAP.get(key));
				}
			}
		}
		
		return map;
	}
	
	public int getRelationTypeCount()
	{
		return relations.size();
	}
	
	/**
	 * Gets total counts of all relationships.
	 * @return
	 */
	public int getTotalRelationCount()
	{
		int total = 0;
		Set<String> relidset = relations.keySet();
		for (String relid: relidset)
		{
			total += relations.get(relid).size();
		}
		return total;
	}
	
	/**
	 * Return <childid, child> the descendant concept nodes following relation type 1.
	 * @return
	 */
	public Map<String, CTNode> getAllDescendents()
	{
		Map<String, CTNode> map = new HashMap<String, CTNode>();
		
		// Only relation type 1 is followed when collecting descendants.
		List<ConceptRelation> children = getConceptRelations(1);
		if (children == null)
			return map;
		
		for (ConceptRelation child: children)
		{
			CTNode node = child.getRelatedConcept();
			map.put(node.getConceptID(), node);
			collectAllDescendents(node, map);
		}
		
		return map;
	}
	
	/**
	 * Results are keyed by concept ID, so a node reached through several parents appears once in
	 * the map, though its subtree is walked again on each visit.
	 */
	private void collectAllDescendents(CTNode node, Map<String, CTNode> map)
	{
		List<ConceptRelation> children = node.getConceptRelations(1);
		// An empty or missing child list ends the recursion.
		if (children == null || children.size() == 0)
			return;
		
		int count = 0;
		for (ConceptRelation child: children)
		{
			CTNode n = child.getRelatedConcept();
			map.put(n.getConceptID(), n);
			collectAllDescendents(n, map);
			count++;
			// count is bumped after the child is stored and recursed into, so up to 51 children
			// per node are followed below the top level (the test first passes at 51). The direct
			// children walked in getAllDescendents are not capped.
			if (count > 50) // limit the number of children extraction
				return;
		}
	}
	
	/**
	 * Sets whether this concept represents a compositional concept name.
	 * @param b
	 */
	public void setComposite(boolean b)
	{
		isComposite = b;
	}
	
	public boolean isComposite()
	{
		return isComposite;
	}
	
	
	public void addComponentId(String id)
	{
		componentIds.add(id);
	}
	
	public List<String> getComponentIds()
	{
		return componentIds;
	}
	
	/**
	 * Set Google search result number
	 * @param c
	 */
	public void setGoogleCount(double c)
	{
		gCount = c;
	}
	
	/**
	 * Get Google search count
	 * @return
	 */
	public double getGoogleCount()
	{
		return gCount;
	}
	
	public void setHealthRelated(boolean b)
	{
		this.isHealth = b;
	}
	
	public boolean isHealthRelated()
	{
		return isHealth;
	}
	
	public void setMedSpeaking(String ms)
	{
		medSpeaking = ms;
	}
	
	public String getMedSpeaking()
	{
		return medSpeaking;
	}
	
	public void setTaxonomyId(int id)
	{
		taxon_id = id;
	}
	
	public int getTaxonomyId()
	{
		return taxon_id;
	}
	
	public void addXcode(int tx_id, String c, int quality)
	{
		// External codes build up per taxonomy and are never checked for duplicates, so the same
		// code can appear twice.
		List<Xcode> list = xcodeMap.get(tx_id);
		if (list == null)
		{
			list = new LinkedList<Xcode>();
			xcodeMap.put(tx_id, list);
		}
		
		list.add(new Xcode(c, quality));
	}
	
	public Map<Integer, List<Xcode>> getExternalCodeMap()
	{
		return xcodeMap;
	}
	
	public List<Xcode> getExternalCodes(int tx_id)
	{
		// Returns null when no code was ever added for the taxonomy.
		return xcodeMap.get(tx_id);
	}
	

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("concept=" + concept_id + "|" + sourceCid);
		
		Set<Integer> langs = rep_map.keySet();
		for(Integer i: langs)
			sb.append(", " + i + ":" + rep_map.get(i));
		
		// The semantic type list is passed as is, including null if setSemanticTypes was never
		// called.
		sb.append(", sty=" + ConceptTaxon.getSemanticTypeCodes(stys).toString());
		// class_id indexes CLASS_NAMES directly, so it must be a valid index into that array for
		// toString to work.
		sb.append(", class=" + class_id + "|" + CTRelation.CLASS_NAMES[class_id]);		
		sb.append(", health=" + isHealth);
		sb.append(", taxonomy=" + taxon_id);
		sb.append(", domain=" + domain_id_set);
		sb.append(", medspeaking=" + medSpeaking);
		sb.append(", google-count" + gCount);
		sb.append(", rel=" + relations.size());
		return sb.toString();
	}
	
	/***
	 * verbose - if to print out rel-categories and syn names
	 * @param eof
	 * @param verbose
	 * @return
	 */
	public String getProfile(String eof, boolean verbose)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(toString());
		
		if(verbose)
		{
			sb.append(eof + " syn=");
			// This lists the deprecated syns field, not the per-language synonyms that addSynonym
			// stores in rep_map.
			for(String syn: syns)
				sb.append(syn + "|");
			
			List<String> rela_list = new ArrayList<String>(relations.keySet());
			// Relation IDs are sorted as strings, so "1001" comes before "2".
			Collections.sort(rela_list);
			for(String rela_id: rela_list)
			{
				List<ConceptRelation> list = relations.get(rela_id);
				sb.append(eof + " " + rela_id + "|" + CTRelation.RELA_NAME_MAP.get(rela_id) + ": ");
				for(ConceptRelation cr: list)
				{
					CTNode ctn = cr.getRelatedConcept();
					// Relations whose related concept is not set are skipped in the profile.
					if(ctn != null)
					{
						sb.append(ctn.getConceptID() + "|" + ctn.getConceptName() + "|" + cr.getRank() + "; ");
					}
				}
			}
		}
		return sb.toString();
	}

}
