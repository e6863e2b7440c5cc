/*
 * Loads partner taxonomies from database tables into one PartnerTaxon and one PartnerSynMap per
 * partner name, and serves them through a lazily created singleton. The constructor chooses the
 * database config, then loads concepts and relations, then synonyms. That order is required
 * because the synonym loader skips any partner that has no synonym map, and those maps are created
 * only while concepts are read. Each concept's name is also registered as a synonym of that
 * concept.
 */
package com.selrilin.query.kb.partner;

import com.selrilin.query.Utils;
import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** 
 * Taxonomy for partner
 */
public class PartnerTaxonMgr 
{
	private static final Logger LOGGER = Logger.getLogger(PartnerTaxonMgr.class);
	
	/**
	 * Both maps are keyed by partner name and are filled only in the constructor.
	 */
	public Map<String, PartnerTaxon> partner_con_map = new HashMap<String, PartnerTaxon>();
	public Map<String, PartnerSynMap> partner_syn_map = new HashMap<String, PartnerSynMap>();	
	
	private static PartnerTaxonMgr _instance;
	
	
	private PartnerTaxonMgr()
    {	
		Config config = Config.getConfig("qe");
		LOGGER.info("config dir="+Config.getConfigDir());
		
		//Search engine database config
		String dbcf = config.getValue("database_cf");
		Config dbconfig;

		// A database_cf value of "qe" reuses the main config; any other value names a separate
		// config to load.
		if ("qe".equals(dbcf))
			dbconfig = config;
		else 
			dbconfig = Config.getConfig(dbcf);

		// get partner taxon
		loadPartnerTaxons(dbconfig);
		
		// load synonyms
		loadPartnerSynonyms(dbconfig);
    }
	
	public static PartnerTaxonMgr getInstance()
	{
		if (_instance==null)
			_instance = new PartnerTaxonMgr();
		return _instance;
	}
	
	/**
	 * Returns null for a partner with no rows in the concepts table.
	 */
	public PartnerTaxon getPartnerTaxon(String partner)
	{
		if (partner_con_map.containsKey(partner))
		{
			return partner_con_map.get(partner);
		}
		return null;
	}
	
	public PartnerSynMap getPartnerSynMap(String partner)
	{
		if (partner_syn_map.containsKey(partner))
		{
			return partner_syn_map.get(partner);
		}
		return null;
	}
	
	private void loadPartnerTaxons(Config cf)
	{
		LOGGER.info("building partner concept networks...");
		Connection dbConn = Utils.getDB(cf, true);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			// A partner's taxon and synonym map are created when its first concept row is read.
			String sql = "select partner_name, concept_id, cfn from partner_taxo_concepts ";
			ps = dbConn.prepareStatement(sql);
			rs = ps.executeQuery();
			
			int con_count = 0;
			while (rs.next())
			{
				String partner = rs.getString(1);
				String id = rs.getString(2);
				String cfn = rs.getString(3);
				System.out.println("partner:"+partner+" id:"+id+" cfn:"+cfn);
				PartnerTaxon txn = partner_con_map.get(partner);
				if (txn==null)
				{	
					txn = new PartnerTaxon();
					partner_con_map.put(partner, txn);
				}
				
				CTNode node = new CTNode(id);
				node.addName(1, 1, cfn);
				
				//semantic types
				List<String> sidlist = ConceptTaxon.con_sty_map.get(id);
				node.setSemanticTypes(sidlist);
				
				//classifications
				String clxid = ConceptTaxon.classifyConceptFromSTYs(sidlist);
				node.setSemanticClassId(clxid);
				
				// add to the taxon
				txn.addConceptNode(id, node);
				con_count++;	
				
				// add synonyms
				PartnerSynMap synmap = partner_syn_map.get(partner);
				if (synmap==null)
				{
					synmap = new PartnerSynMap();
					partner_syn_map.put(partner, synmap);
				}
				// Registering the concept name means a concept can be found by its own name
				// without a separate synonym row.
				synmap.addSynId(cfn, id);
				
				// The cap is checked only at multiples of 100000, so loading can run past
				// recordMax. With recordMax 150000, the loop stops at 200000 rows.
				if(con_count % 100000 == 0)
				{
					LOGGER.debug("concepts="+con_count);
					if(con_count > ConceptTaxon.recordMax) 
					{
						LOGGER.warn("!!!TEST STOP!!!");
						break;
					}
				}
			}
			JDBCUtil.close(rs,ps);
			LOGGER.info("finished building concepts, total="+con_count);
			
			// taxon relationships
			String relsql = "select partner_name, concept_id, rel, rconcept_id, rel_weight from partner_taxo_relations order by partner_name, concept_id, rel, rel_weight ";
			ps = dbConn.prepareStatement(relsql);
			rs = ps.executeQuery();
			
			int rel_cnt = 0;
			while (rs.next())
			{
				String partner = rs.getString(1);
				String id = rs.getString(2);
				String rela_id = rs.getString(3);
				String rid = rs.getString(4);
				int weight = rs.getInt(5);
				
				PartnerTaxon txn = partner_con_map.get(partner);
				if (txn==null)
				{
					LOGGER.debug("unknown partner: "+partner);
					continue;
				}
				
				// Both ends must already exist in the same partner's taxon. Relations that cross
				// partners or point to unknown concepts are skipped.
				CTNode con = txn.getConceptNode(id);
				CTNode rcon = txn.getConceptNode(rid);
				if (con == null || rcon == null)
				{
					LOGGER.debug("unkown concept or rconcept: "+id+" "+rid);
					continue;
				}
				//add to concept relation 
				if (!con.addRelationPointer(rela_id, rid, weight))
					continue;
				
				// Rows that addRelationPointer rejects are skipped before this count, so the total
				// counts only accepted relations.
				rel_cnt++;
				if(rel_cnt % 100000 == 0)
				{
					LOGGER.debug("relations="+rel_cnt);					
					if(rel_cnt > ConceptTaxon.recordMax) 
					{
						LOGGER.warn("!!!TEST STOP!!!");
						break;
					}
				}
			}
			JDBCUtil.close(rs,ps);
			LOGGER.info("finished building concept relationships, total="+rel_cnt);
		}
		catch(Exception e) {
			// A failure partway through keeps whatever concepts and relations were already loaded.
			LOGGER.error("error in building taxon: "+e, e);
		}
		finally {
			if(dbConn != null) JDBCUtil.close(rs,ps,dbConn);
		}
	}
	
	private void loadPartnerSynonyms(Config cf)
	{
		LOGGER.info("loading partner synonyms...");
		
		Connection dbConn = Utils.getDB(cf, true);
		PreparedStatement ps=null;
		ResultSet rs=null;
		String sql = "select partner_name, concept_id, syn_str from partner_taxo_synonyms";
		LOGGER.debug(sql);
		try
		{
			int rec = 0;
			ps = dbConn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next())
			{
				String partner = rs.getString(1);
				String id = rs.getString(2);
				String str = rs.getString(3);
				
				PartnerSynMap map = partner_syn_map.get(partner);
				if (map == null)
				{
					LOGGER.debug("unknown partner: "+partner);
					continue;
				}
				
				// Synonym rows for a partner that had no concept rows are skipped above, because
				// its map was never created.
				map.addSynId(str, id);	
				
				// The post-increment tests the count before it grows, so progress is logged at
				// rows 1, 100001, 200001 and so on. The cap is compared with the incremented
				// count.
				if(rec++ % 100000 == 0)
				{					
					LOGGER.debug("synonyms="+rec);
					if(rec > ConceptTaxon.recordMax) 
					{
						LOGGER.warn("!!!TEST STOP!!!");
						break;
					}
				}
			}
			LOGGER.info("synonym counts: record="+rec);
		}
		catch(Exception e)
		{
			LOGGER.error("error in analyzing synonyms in database; "+e,e);
		}
		finally {
			if(dbConn != null) JDBCUtil.close(rs,ps,dbConn);
		}
	}
	
}
