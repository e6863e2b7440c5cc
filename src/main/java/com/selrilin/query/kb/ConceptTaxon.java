/*
 * Loads a concept network from relational tables into in-memory maps once per process and answers
 * lookups against it. getInstance creates the single instance and runs init, which reads
 * configuration, picks the concept and synonym SQL for the taxonomy code, and calls buildTaxon.
 * buildTaxon first collects excluded concept ids, then semantic types and domains, then (unless an
 * existing Ehcache cache is used) concept nodes, relations in both directions, properties,
 * composites, medical speakings, external codes and optional synonyms, and finally the k-value
 * maps. Node lookups read either con_map or the Ehcache cache depending on useCache, while the
 * static semantic-type maps back the static helpers and hold data only after a build has run. The
 * rest of the class prints class profiles and stats files and offers a command-line entry point.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.log4j.Logger;

/**
 * ConceptTaxon loads the ontological information from the main database into java Map. 
 * The cache settings control whether Ehcache is used for the concept map.
 */
public class ConceptTaxon implements IConceptTaxon
{
    private static final Logger LOGGER = Logger.getLogger(ConceptTaxon.class);
    
    /**
     * Set in init from the kb_dir setting; buildTaxon writes taxon.out into this directory when
     * makeCache is on.
     */
    private static File kbdir;

    /**
     * The 10000 default stays only when statement_cache_size is absent; init replaces it before
     * buildTaxon, so every loader uses the configured value.
     */
    private int db_cache_size = 10000; // fetch size for result sets
    /**
     * Both queries come from the "qe-<taxon>" config for a taxonomy other than "us", else from the
     * "qe" config.
     */
    private String sql_concept;
    private String sql_synonym;

    /**
     * When true, buildTaxon loads no nodes, con_map stays empty and every node lookup, add, count
     * and presence check goes to con_map_cache instead.
     */
    private boolean useCache;          // use an existing cache for concept taxon
    /**
     * Only acts when useCache is false: loaded nodes are then copied into con_map_cache and listed
     * in taxon.out.
     */
    private boolean makeCache;         // create a cache for concept taxon
    
    // max records to load for a table (for testing only)
    public static int recordMax = Integer.MAX_VALUE;

    // concept_id (base) -> concept_node
    private Map<String, CTNode> con_map = new ConcurrentHashMap<String, CTNode>();
    /**
     * Fetched from KBManager only when useCache or makeCache is set; otherwise it stays null and
     * the cache branches must not run.
     */
    private Cache con_map_cache;
    
    // whether concept synonyms are loaded
    private boolean includeSyns = false;

    private boolean loadUmls = false;

    /**
     * for each concept, there is a list of sty's associated with it
     */
    public static Map<String, List<String>> con_sty_map = 
            new ConcurrentHashMap<String, List<String>>();
    
    /**
     * stys: sty_id -> STY
     */
    private static Map<String, STY> sty_map = new ConcurrentHashMap<String, STY>();
    /**
     * Keyed by STY source code; filled together with sty_map and only for the first row of each
     * sty id.
     */
    private static Map<String, STY> stycode_map = new ConcurrentHashMap<String, STY>();
    /**
     * Keyed by the sty_group column; each set holds the STYs of that group, with duplicates
     * collapsed by STY id equality.
     */
    private static Map<String, Set<STY>> stygroup_map = new ConcurrentHashMap<String, Set<STY>>();

    /**
     * class_id -> Set of imuids
     */
    private Map<String, Set<String>> classMap = new HashMap<String, Set<String>>();

    /**
     * domain(dom_id) -> Set of imuids
     */
    private Map<Integer, Set<String>> domainMap = new HashMap<Integer, Set<String>>();
    
    /**
     * tx_id -> source code -> Set<imuids>
     */
    private Map<Integer, XcodeMap> xcodeMaps = new HashMap<Integer, XcodeMap>();
    
    /**
     * for each taxonomy  
     *      xcode(source code) -> Set<String> imuids
     */
	public class XcodeMap
	{
		/**
		 * Each set is the live object handed out by getImuidsForExternalCode.
		 */
		public Map<String, Set<String>> map = new HashMap<String, Set<String>>();
	}
	
    /**
     * Consulted by determineHealthRelated for excluded concept ids and excluded sty codes.
     */
    private HealthRelatedness healthRelatedness = new HealthRelatedness();

    /**
     * concept_id -> k1 (K-Values)
     */
    private Map<String, String> conk1map = new HashMap<String, String>();
    
    /**
     * rconcept(k1) -> concept(k2) (K-Values)
     */
    private Map<String, String> k1k2map = new HashMap<String, String>();

    /**
     * Created and initialised by getInstance; null until the first call.
     */
    private static ConceptTaxon _instance = null;

    /**
     * Builds an empty object; nothing is loaded until init runs, so instances must come through
     * getInstance or call init themselves.
     */
    protected ConceptTaxon()
    {}
    
    /**
     * Exceptions anywhere in the setup are logged and not rethrown, so getInstance returns
     * whatever state the instance reached and never retries the load.
     */
    protected void init()
    {
    	try
    	{
	    	Config config = Config.getConfig("qe");
	    	LOGGER.info("config dir=" + Config.getConfigDir());
	        kbdir = new File(config.getValue("kb_dir"));

	        String taxon = Utils.getTaxonomyCode();
	        int langId = Utils.getPrimaryLanguageId();
	        // A null taxonomy code or "us" in any case uses the base "qe" settings; any other
	        // code, such as "de", reads the queries from the config named "qe-de".
	        if (taxon != null && !"us".equalsIgnoreCase(taxon))
	        {
	        	sql_concept = Config.getConfig("qe-" + taxon).getValue("tx_sql_concept");
	            sql_synonym = Config.getConfig("qe-" + taxon).getValue("txn_sql_syn");
	        }
	        else
	        {
	            sql_concept = config.getValue("tx_sql_concept");
	            sql_synonym = config.getValue("txn_sql_syn");
	        }

	        LOGGER.info("taxonomy=" + taxon + " lng_id=" + langId);
	        
	        // performance tuning
	        useCache = KBManager.get().useCacheOrNot();
	        makeCache = KBManager.get().makeCacheOrNot();
	        
	        // Synonyms are loaded only when this flag is true and useCache is false, because
	        // loadConceptSynonymMap runs inside the map-loading branch.
	        includeSyns = config.getValueAsBoolean("tx_include_synonyms", false);

	        // recordMax is static, so this value caps every loader of this and any later build.
	        recordMax = KBManager.get().getMaxRecord();
	        
	        if (useCache || makeCache)
	        	con_map_cache = KBManager.get().getConMapCache();
	        
	        loadUmls = config.getValueAsBoolean("tx_load_umls", false);

            // The value "qe" means the same config supplies the database connection; any other
            // value names the config to open for it.
            String dbcf = config.getValue("database_cf");
            // Must be set before buildTaxon, because each loader passes db_cache_size to
            // setFetchSize.
            db_cache_size = config.getValueAsInt("statement_cache_size", db_cache_size);
            if ("qe".equals(dbcf)){
                buildTaxon(config);
            }else{
                buildTaxon(Config.getConfig(dbcf));
            }
            
	        // TaxonomyMod works on con_map, which is filled only when the cache is not used.
	        if (!useCache)
	        {
		        // fix the taxonomy
		        TaxonomyMod tmod = TaxonomyMod.getInstance();
		        tmod.fixTaxon(con_map);
	        }
    	}
    	catch (Exception ex){LOGGER.error("failed to init concept taxon in thread: " + ex, ex);}
    }

    /**
     * Creation is synchronized, so only one instance is built and initialised, and other
     * callers wait until it is ready.
     */
    public static synchronized ConceptTaxon getInstance()
    {
        if (_instance == null)
        {
            _instance = new ConceptTaxon();
            // _instance is set before init, but the method is synchronized, so other threads only
            // get it once init has returned.
            _instance.init();
        }
        
        return _instance;
    }
    
    @Override
	public CTNode getConceptNode(String id, boolean include_syn)
	{
		// The include_syn flag is ignored; synonyms depend only on what was loaded at build time.
		return getConceptNode(id);
	}

    /**
     * return the concept node with the given id, and has all the relationships
     * @param id
     * @return
     */
    @Override
	public CTNode getConceptNode(String id)
    {
    	try
    	{
	        // Relation expansion below runs on every call and writes into the ConceptRelation
	        // objects held by the stored node, so repeated calls overwrite the same related-node
	        // pointers.
	        CTNode node = getConceptNodeBase(id);
	        
	        if (node != null)
	        {
		        // expand the relationship to have the real pointer to ConceptNode objects
		        Map<String, List<ConceptRelation>> map = node.getConceptRelations();
	        	for (String rela_id : map.keySet())
	        	{
	        		List<ConceptRelation> list = map.get(rela_id);
	        		for (ConceptRelation cr : list)
	        		{
	        	        CTNode rel_node = getConceptNodeBase (cr.getConceptId());
	        	        // A relation whose target is missing from the store keeps no related-node
	        	        // pointer and no rela id set here.
	        	        if (rel_node != null)
	        	        {
	        	        	cr.setRelatedConcept(rel_node);
	        	        	cr.setRelaId(rela_id);
	        	        }
	        		}
	        	}
	        }
	        
        	return node;
    	}
    	catch (Exception ex)
    	{
    		// Any exception during lookup or expansion is logged as a warning and turns into a
    		// null result, the same as an unknown id.
    		LOGGER.warn(ex, ex);
    		
    		return null;
    	}
    }

    // return the concept node without mapping to relationship pointer
    private CTNode getConceptNodeBase(String id)
    {
    	if (useCache)
    	{
    		// The cache returns an Element wrapper, and null means the key is absent, so the
    		// wrapped CTNode is read only after that check.
    		if (con_map_cache.get(id) != null)
    			return (CTNode )con_map_cache.get(id).getValue();
    		else
    			return null;
    	}
    	else
    		return con_map.get(id);
	}

    /**
     * overloading to take int as id
     */
    public CTNode getConceptNode(int id)
    {
    	// Converts with String.valueOf, so 42 looks up the key "42"; ids with other string forms,
    	// such as leading zeros, will not match.
    	return getConceptNode(String.valueOf(id));
    }
    
    /**
     * add a new concept node
     * @param id concept id
     * @param node concept node
     */
    public void addConcept(String id, CTNode node)
    {
    	// In both stores an existing id is kept and the new node is dropped, so the first node
    	// added for an id wins.
    	if (useCache)
    	{
    		if (con_map_cache.get(id) == null)
    			con_map_cache.put(new Element(id, node));
    	}
    	else
    	{
	        if (!con_map.containsKey(id))
	            con_map.put(id, node);
    	}
    }
    
    /**
     * whether the taxon has the specified concept 
     * @param id
     * @return
     */
    public boolean hasConcept(String id)
    {
    	if (useCache)
    	{
    		return con_map_cache.get(id) != null;
    	}
    	else
    		return con_map.containsKey(id);
    }

    /**
     * return the number of concepts
     * @return
     */
	public int getConceptCount()
	{
    	if (useCache)
    	{
    		// Counts the elements in the Ehcache cache, not the entries of con_map.
    		return con_map_cache.getSize();
    	}
    	else
    		return con_map.size();
	}
    
    /**
     * return concept set for the given domain
     * @param domain_id
     * @return
     */
    public Set<String> getDomainConcepts(Integer domain_id)
    {
    	// Returns the live set held in domainMap, so changes by the caller alter the stored
    	// domain; an unknown domain gets a fresh empty set that is not stored.
    	if (domainMap.containsKey(domain_id))
    		return domainMap.get(domain_id);
    	else
    		return new HashSet<String>();		
    }

    /**
     * return the set of concept ids		
     * @param class_id
     * @return non-duplicate node ids for the given class id
     */
    public Set<String> getClassConceptImuids(String class_id)
    {
		// Unlike getDomainConcepts, an unknown class id gives null, and a known one gives the live
		// set from classMap.
		return classMap.get(class_id);
    }
    
    /**
     * return a set of IMUIDs for the given external code and taxonomy; if the code 
     * does not exist for the taxonomy, an empty set is returned
     * @param tx_id
     * @param xcode
     * @return
     */
	public Set<String> getImuidsForExternalCode(int tx_id, String xcode)
    {
    	// Only the eight taxonomy ids loaded in buildTaxon have maps; any other tx_id or unknown
    	// code gives a new empty set, and a hit gives the stored live set.
    	XcodeMap map = xcodeMaps.get(tx_id);
    	if (map != null && map.map.containsKey(xcode))
    		return map.map.get(xcode);
    	else
    		return new HashSet<String>();
    }

    /**
     * build the concept taxon from the database of the given config
     * @param cf
     */
    private void buildTaxon(Config cf)
    {
        // Loads everything through one connection, in an order where each step relies on maps
        // filled by earlier steps.
        LOGGER.info("building concept networks...");
        
        Connection dbConn = Utils.getDB(cf, true);
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try
        {
            
            // Every later loader skips concepts in this set, and relation rows are dropped if
            // either end is in it.
            Set<String> excludedIds = new HashSet<String>();
            // The three unioned sources make up the excluded ids; rows from any one of them
            // exclude the concept.
            String sqlex = "select concept_id from concept_retired " + 
                    " union select concept_id from dent where ud_id = 10 " +
                    " union select concept_id from concept where t_id = 2";
            LOGGER.debug(sqlex);
            ps = dbConn.prepareStatement(sqlex);
            rs = ps.executeQuery();
            rs.setFetchSize(db_cache_size);   
            while(rs.next()){
                excludedIds.add(rs.getString(1));
            }
            // Closed here because ps and rs are reused by the next loaders; the finally block only
            // closes the last ones assigned in this method.
            JDBCUtil.close(rs, ps);
            
            LOGGER.info("excluded concepts: " + excludedIds.size());

        	// Must run before the concept load, which reads con_sty_map and sty_map to set
        	// semantic types, the class id and health relatedness.
        	loadConceptStys(dbConn, excludedIds);
        	
            // Runs in both cache modes, so domainMap and getDomainConcepts work even when nodes
            // come from the cache.
            Map<String, Set<Integer>> conceptDomainMap = loadConceptDomainMap(dbConn, excludedIds);
            
        	// With the cache in use, the nodes, relations, properties, codes and synonyms are
        	// taken to be in con_map_cache already, and none of them is read here.
        	if (useCache)
        	{
        		LOGGER.info("USE CACHE for concept taxon!");
        	}
        	else
        	{
        		LOGGER.info("use java map for concept map");
            
        		// Must precede the following loaders, since each of them skips ids that have no
        		// node in con_map.
        		loadConceptsAndRelations(dbConn, excludedIds, conceptDomainMap);
                
                // load concept properties (taxonomy id and google counts)
                loadConceptProperties(dbConn, excludedIds, con_map);
                 
                // load composite concepts
                checkCompositeConcepts(dbConn, excludedIds, con_map);

                // load medical speaking properties
                loadMedicalSpeakings(dbConn, excludedIds, con_map);

                // load external codes
                loadExternalCodes(dbConn, excludedIds, con_map, 6);
                // Each call stores a new XcodeMap for its taxonomy id, replacing any earlier map
                // for that id.
                loadExternalCodes(dbConn, excludedIds, con_map, 17);
                loadExternalCodes(dbConn, excludedIds, con_map, 18);
                loadExternalCodes(dbConn, excludedIds, con_map, 5);
                loadExternalCodes(dbConn, excludedIds, con_map, 7);
                loadExternalCodes(dbConn, excludedIds, con_map, 9);
                loadExternalCodes(dbConn, excludedIds, con_map, 24);
                loadExternalCodes(dbConn, excludedIds, con_map, 26);
                
                // save concept cache
                if (makeCache)
                {
                	LOGGER.info("put concept map into CACHE...");
                	
	    			// A tab-separated listing of every loaded node, written alongside the cache
	    			// copy.
	    			File file = new File(kbdir, "taxon.out");
	    			LOGGER.info("writing taxonomy to " + file.getCanonicalPath());
	    			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
	    			// The columns are id, concept name, class id, sty codes, relation type count
	    			// and total relation count.
	    			writer.write("#imuid \tname \tclass \tsty \trels \trelCount \n");
	    			
                	for (String id : con_map.keySet())
                	{
                		CTNode node = con_map.get(id);
                		// The cache uses the same id strings as con_map, so getConceptNodeBase
                		// finds these nodes under the same keys when useCache is set.
                		con_map_cache.put(new Element(id, node));
                		
                		// The sty column is the List.toString form of the codes, for example "[A,
                		// B]" for two codes; every sty id of the node must be in sty_map for the
                		// code lookup.
                		writer.write(id + "\t" + node.getConceptName() + "\t" + node.getClassId() + "\t" + 
                				getSemanticTypeCodes(node.getSemanticTypes()) + "\t" + node.getRelationTypeCount() + "\t" + node.getTotalRelationCount() + "\n");
                	}
                	
	    			writer.close();
                }
        		
                // load concept synonyms
                if (includeSyns)
                    loadConceptSynonymMap(dbConn, excludedIds);
        	}
            
            // K-value maps are read in both cache modes and do not depend on con_map.
            loadKValues(dbConn);
            
            if (loadUmls) {}
        }
        catch (Exception e)
        {
            // A failure in any step stops the remaining steps; the error is logged and init goes
            // on with whatever was loaded.
            LOGGER.error("error in building taxon: " + e, e);
        }
        finally
        {
            // Closes the last result set and statement and the connection, whether or not the
            // build failed.
            JDBCUtil.close(rs, ps, dbConn);
        }
    }

    /**
     * load concepts and the relationships
     * @param dbConn
     * @param excludedIds
     * @param conceptDomainMap
     * @throws Exception
     */
    private void loadConceptsAndRelations(Connection dbConn, Set<String> excludedIds, 
            Map<String, Set<Integer>> conceptDomainMap) throws Exception
    {
        // load concepts
        LOGGER.debug(sql_concept);
        // sql_concept must return the concept id, display text and name type in columns 1 to 3,
        // plus a column named lng_id.
        PreparedStatement ps = dbConn.prepareStatement(sql_concept);
        ResultSet rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);
        int con_count = 0;

        while (rs.next())
        {
            String id = rs.getString(1);
            if (excludedIds.contains(id))
                continue;
            String display = rs.getString(2);
            int type = rs.getInt(3);
            int lng_id = rs.getInt("lng_id");
            
            // A concept can come back in several rows, one per name; the first row builds the node
            // and the rest only add names, so styles, class and domains are set once per concept.
            CTNode node = con_map.get(id);
            if (node != null)
            {
                node.addName(lng_id, type, display);
                
                continue;
            }
            
            node = new CTNode(id);
            node.addName(lng_id, type, display);
            
            //sty list
            List<String> sidlist = con_sty_map.get(id);
            // sidlist is null for a concept with no semantic type; classification then falls back
            // to class "0" and health relatedness to false.
            node.setSemanticTypes(sidlist);
            String clxid = classifyConceptFromSTYs(sidlist);
            node.setSemanticClassId(clxid);
            node.setHealthRelated(determineHealthRelated(id, sidlist));            

            // domains
            if (conceptDomainMap.containsKey(id))
            	node.setDomainIds(conceptDomainMap.get(id)); 
            
            con_map.put(id, node);
            con_count++;
            
            // classMap groups concept ids by the class id string chosen from the semantic types.
            if (classMap.containsKey(clxid))
            	classMap.get(clxid).add(id);
            else
            {
        		Set<String> idset = new HashSet<String>();
        		idset.add(id);
            	classMap.put(clxid, idset);
            }
            
            // The cap is checked only at multiples of 100000, so with recordMax set to 150000 the
            // check at 100000 passes and the load stops after the 200000th concept.
            if (con_count % 100000 == 0)
            {
                LOGGER.debug("concepts=" + con_count);

                if (con_count > recordMax)
                {
                    LOGGER.warn("!!!TEST STOP!!!");
                    break;
                }
            }
        }
        JDBCUtil.close(rs, ps);

        LOGGER.info("finished building concepts, total=" + con_count);

        // load relations
        String relsql = "select cr.concept_id, cr.rconcept_id, cr.rela_id, cr.rconcept_rank, cr.concept_rank, " +
                " cr.auto_rconcept_rank_1, cr.auto_licensed_rconcept_rank, cr.bnr " +
                " from qpe_concept_rel cr " +
                " order by cr.concept_id, rela_id, rconcept_rank, auto_rconcept_rank_1, auto_licensed_rconcept_rank";
        LOGGER.debug(relsql);
        ps = dbConn.prepareStatement(relsql);
        rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);
        int rel_cnt = 0;
        while (rs.next())
        {
            String id = rs.getString(1);
            String rid = rs.getString(2);
            String rela_id = rs.getString(3);
            int rrank = rs.getInt(4);
            int rank = rs.getInt(5);
            // The two auto rank columns are read as long and narrowed to int, so a value above
            // Integer.MAX_VALUE would wrap to a negative number.
            int rrank_auto1 = (int )rs.getLong(6);
            int rrank_auto2 = (int )rs.getLong(7);
            int bnr = rs.getInt(8);

            if (excludedIds.contains(id) || excludedIds.contains(rid))
                continue;
            // Relation ids that CTRelation.RELA_NAME_MAP does not know are dropped.
            if (CTRelation.RELA_NAME_MAP.get(rela_id) == null)
                continue;
            CTNode con = con_map.get(id);
            CTNode rcon = con_map.get(rid);
            // Both ends must already be nodes from the first phase, so relations touching excluded
            // or capped concepts are left out.
            if (con == null || rcon == null)
                continue;
            
            // Only a bnr value of 1 marks the relation; any other value, including SQL NULL read
            // as 0, gives false.
            boolean for_bnr = (bnr == 1);

            // The counter grows only when addRelationPointer reports that a pointer was added.
            if (con.addRelationPointer(rela_id, rid, rrank, 
                    rrank_auto1, rrank_auto2, for_bnr))
            {
                rel_cnt++;

                if (rel_cnt % 100000 == 0)
                {
                    LOGGER.debug("relations=" + rel_cnt);
                    if (rel_cnt > recordMax)
                    {
                        LOGGER.warn("!!!TEST STOP!!!");
                        // Breaks out of the whole row loop, so the remaining relations are not
                        // loaded.
                        break;
                    }
                }
            }
            // The reverse pointer goes on the target node with concept_rank as its rank and index
            // 0, and it is tried even when the forward pointer was not added, so one row can add
            // up to two relations.
            if (addReverseRelation(id, rela_id, rcon, rank, 0, for_bnr))
            {
                rel_cnt++;

                if (rel_cnt % 100000 == 0)
                {
                    LOGGER.debug("relations=" + rel_cnt);
                    if (rel_cnt > recordMax)
                    {
                        LOGGER.warn("!!!TEST STOP!!!");
                        break;
                    }
                }
            }
        }
        JDBCUtil.close(rs, ps);

        LOGGER.info("finished building concept relationships, total=" + rel_cnt);
    }

    /**
     * load the concept stys and sty groups
     * @param dbConn
     * @param excludedIds
     * @throws Exception
     */
    private void loadConceptStys(Connection dbConn, Set<String> excludedIds) throws Exception
    {
        // distinct drops repeated concept and sty pairs, so a concept's list holds each sty id
        // once, in the order the rows arrive.
        String sqlsty = "select distinct concept_id, sty_id from concept_sty ";
        PreparedStatement ps = dbConn.prepareStatement(sqlsty);
        ResultSet rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);
        
        while (rs.next())
        {
            String id2 = rs.getString(1);
            if (excludedIds.contains(id2))
                continue;
            String sid2 = rs.getString(2);
            if (con_sty_map.containsKey(id2))
            {
                List<String> sid_list = con_sty_map.get(id2);
                sid_list.add(sid2); 
            }
            else
            {
                // Most concepts have one sty, hence the initial capacity of 1; the list grows for
                // the others.
                List<String> sid_list = new ArrayList<String>(1);
                sid_list.add(sid2);
                con_sty_map.put(id2, sid_list);
            }
        }
        JDBCUtil.close(rs, ps);

        LOGGER.info("concepts with semantic type: " + con_sty_map.size());
        
        // count the concepts that have more than 1 sty
        int mul_cnt = 0;
        // The count of concepts with more than one sty is only logged.
        Iterator<String> s_ite = con_sty_map.keySet().iterator();
        while (s_ite.hasNext())
        {
            String id3 = (String)s_ite.next();
            List<String> list = con_sty_map.get(id3);
            if (list.size() > 1)
            {
                mul_cnt++;
            }
        }
        LOGGER.info("concepts assigned to multiple semantic types: " + mul_cnt);
        
        // The lng_id filter selects one row set of STY names; the group column becomes the class
        // name used by classifyConceptFromSTYs.
        String sqlgrp = "select sty_id, sty_name, source_code, sty_group from sty where lng_id=1";
        ps = dbConn.prepareStatement(sqlgrp);
        rs = ps.executeQuery();
        while (rs.next())
        {
            String sid = rs.getString(1);
            String sname = rs.getString(2);
            String scode = rs.getString(3);
            String sclass = rs.getString(4);
            STY sty = new STY(sid, sname, scode, sclass);
            // For a repeated sty id the first row stays in sty_map and stycode_map, but the STY is
            // still added to the group set below, where id equality drops it unless its group
            // differs.
            if (sty_map.containsKey(sid))
                LOGGER.warn("duplicated sty " + scode + " " + sname);
            else
            {
                sty_map.put(sid, sty);
                stycode_map.put(scode, sty);
            }
            
            // class to stys
            Set<STY> stys = stygroup_map.get(sclass); 
            // Group sets are created on the first STY of a group.
            if (stys == null)
            {
                stys = new HashSet<STY>();
                stygroup_map.put(sclass, stys);
            }
            stys.add(sty);
        }

        JDBCUtil.close(rs, ps);
        LOGGER.info("total number of semantic type to ontology class mapping: " + sty_map.size());
    }
    
    /**
     * load the concept -> domains map
     * @param dbConn
     * @param excludedIds
     * @return
     * @throws Exception
     */
    private Map<String, Set<Integer>> loadConceptDomainMap(Connection dbConn, Set<String> excludedIds) throws Exception
    {
    	// conmap, concept to domains, is returned to the caller, while the field domainMap keeps
    	// the reverse direction, domain to concepts.
    	Map<String, Set<Integer>> conmap = new HashMap<String, Set<Integer>>();
    	
        String sql = "select distinct concept_id, ud_id  from dent";
        LOGGER.debug(sql);
        PreparedStatement ps = dbConn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);   

        while (rs.next())
        {
            String con_id = rs.getString(1);
            Integer dom_id = new Integer(rs.getInt(2));

            if (excludedIds.contains(con_id))
                continue;

            // domain -> concepts
            if (domainMap.containsKey(dom_id)) 
            	domainMap.get(dom_id).add(con_id);
            else
            {
            	Set<String> set = new HashSet<String>();
            	set.add(con_id);
            	domainMap.put(dom_id, set);
            }
            
            // concept -> domains
            if (conmap.containsKey(con_id)) 
            	conmap.get(con_id).add(dom_id);
            else
            {
            	Set<Integer> set = new HashSet<Integer>();
            	set.add(dom_id);
            	conmap.put(con_id, set);
            }
        }

        JDBCUtil.close(rs, ps);

        // put all related concepts of concept_rel_lookup into domain 0
        String sql2 = "select distinct rconcept_id  from concept_rel_lookup";
        PreparedStatement ps2 = dbConn.prepareStatement(sql2);
        ResultSet rs2 = ps2.executeQuery();
        rs2.setFetchSize(db_cache_size);
        Integer dom_id = new Integer(0);
        // If dent already produced domain 0, its set is reused, so both sources merge into one
        // domain 0 entry.
        Set<String> con_set = domainMap.get(dom_id);
        if (con_set == null)
        {
        	con_set = new HashSet<String>();
        	domainMap.put(dom_id, con_set);
        }
        
        while (rs2.next())
        {
            String con_id = rs2.getString(1);

            // Rows from concept_rel_lookup go through no excludedIds check; each rconcept_id joins
            // domain 0 and gets domain 0 in conmap.
            con_set.add(con_id);
            
            if (conmap.containsKey(con_id)) 
            	conmap.get(con_id).add(dom_id);
            else
            {
            	Set<Integer> set = new HashSet<Integer>();
            	set.add(dom_id);
            	conmap.put(con_id, set);
            }
        }

        JDBCUtil.close(rs2,ps2);

        LOGGER.info("loaded domains=" + domainMap.size() + " concepts=" + conmap.size());
        
        return conmap;
    }

    /**
     * load the taxonomy id and google count value for the concept
     * @param dbConn
     * @param excludedIds
     * @param conmap
     * @throws Exception
     */
    private void loadConceptProperties(Connection dbConn, Set<String> excludedIds, Map<String, CTNode> conmap) throws Exception
    {
        // Only nodes already in conmap are updated; the other rows are skipped without counting.
        String sql = "select concept_id, t_id, GOOGLE_ARTICLE_COUNT_RANK, GOOGLE_ADWORDS_RANK from concept";
        LOGGER.debug(sql);
        PreparedStatement ps = dbConn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);

        int total = 0;
        while (rs.next())
        {
        	// Each row has its own try block, so one bad row is logged and skipped without
        	// stopping the load.
        	try
        	{
	            String con_id = rs.getString(1);
	            if (excludedIds.contains(con_id))
	                continue;
	            
	            CTNode node = conmap.get(con_id);
	            if (node == null)
	            	continue;
	            
	            int t_id = rs.getInt(2);
	            node.setTaxonomyId(t_id);

	            // The count is the sum of the two rank columns, and getDouble reads SQL NULL as
	            // 0.0, so ranks of 3.0 and NULL give 3.0.
	            double count = rs.getDouble(3) + rs.getDouble(4);
	            node.setGoogleCount(count);
	            
	            total++;
	            if (total % 100000 == 0)
	            {
	                LOGGER.debug("concepts=" + total);
	                if (total > recordMax)
	                {
	                    LOGGER.warn("!!!TEST STOP!!!");
	                    break;
	                }
	            }
        	}
        	catch (Exception ex){LOGGER.warn(ex);}
        }
        
        JDBCUtil.close(rs, ps);
        
        LOGGER.info("loaded google count for concepts=" + total);
    }

    /**
     * check for any composite concepts
     * @param dbConn
     * @param excludedIds
     * @param conmap
     * @throws Exception
     */
    public void checkCompositeConcepts(Connection dbConn, Set<String> excludedIds, Map<String, CTNode> conmap) throws Exception
    {
        // Each row pairs a composite concept with one of its elements; a composite with three
        // elements gives three rows and three addComponentId calls.
        String cmpsql = "select distinct concept_id, element_id from concept_composite";
        LOGGER.debug(cmpsql);
        PreparedStatement ps = dbConn.prepareStatement(cmpsql);
        ResultSet rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);
        int cmp_count = 0;
        while (rs.next())
        {
            String composite_id = rs.getString(1);
            String component_id = rs.getString(2);

            // Counted before the exclusion check, so this total and its cap include skipped rows,
            // unlike the other loaders.
            cmp_count++;
            
            if (excludedIds.contains(composite_id) || 
                    excludedIds.contains(component_id))
                continue;
            
            CTNode composite_node = conmap.get(composite_id);
            // Only the composite has to be a loaded node; the component id is added even if it has
            // no node.
            if (composite_node != null)
            {
                // mark as a composite, add component
                composite_node.setComposite(true);
                composite_node.addComponentId(component_id);
            }
            
            if (cmp_count % 100000 == 0)
            {
                LOGGER.debug("composites=" + cmp_count);
                
                if (cmp_count > recordMax)
                {
                    LOGGER.warn("!!!TEST STOP!!!");
                    break;
                }
            }
        }
        JDBCUtil.close(rs, ps);
        LOGGER.info("finished loading composite concepts, total=" + cmp_count);
    }
    
    /**
     * load the medical speaking properties for concepts
     * @param dbConn
     * @param excludedIds
     * @param conmap
     * @throws Exception
     */
    private void loadMedicalSpeakings(Connection dbConn, Set<String> excludedIds, Map<String, CTNode> conmap) throws Exception
    {
        // Null values are skipped; this loader has no recordMax cap and logs progress every 10000
        // nodes.
        String sql = "select  concept_id, CP_VALUE  from concept_properties " +
                " where ps_id = 1";
        LOGGER.debug(sql);
        PreparedStatement ps = dbConn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);
    	
        int total = 0;
        while (rs.next())
        {
            String con_id = rs.getString(1);
            String speaking = rs.getString(2);
            
            if (speaking == null || excludedIds.contains(con_id))
                continue;
            
            CTNode node = conmap.get(con_id);
            if (node != null)
            {
            	node.setMedSpeaking(speaking);
            	
                total++;
                if (total % 10000 == 0)
                    LOGGER.debug("medspeakings=" + total);
            }
        }
        JDBCUtil.close(rs, ps);

        LOGGER.info("loaded medical speaking for concepts=" + total);
    }
    
    /**
     * load the external codes of the given taxonomy id for concepts
     * @param dbConn
     * @param excludedIds
     * @param conmap
     * @param tx_id
     * @throws Exception
     */
    private void loadExternalCodes(Connection dbConn, Set<String> excludedIds, Map<String, CTNode> conmap, int tx_id) throws Exception
    {
        // Ordered by concept and then map quality descending, so each concept receives its codes
        // from highest to lowest quality.
        String sql = "select concept_id, external_concept_id, map_quality, taxonomy_id" +
        		" from concept_external" +
                " where taxonomy_id=" + tx_id +
                " order by concept_id, map_quality DeSC";
        LOGGER.debug(sql);
        // The new map is registered before the query runs, so a failing query leaves an empty map
        // for this tx_id.
        XcodeMap xcode_map = new XcodeMap();
        xcodeMaps.put(tx_id, xcode_map);
        
        PreparedStatement ps = dbConn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);

        int total = 0;
        while (rs.next())
        {
            String con_id = rs.getString(1);
            String code = rs.getString(2);
            int quality = rs.getInt("map_quality");
            
            if (code == null || excludedIds.contains(con_id))
                continue;
            
            // xcode map
            if (xcode_map.map.containsKey(code))
            	xcode_map.map.get(code).add(con_id);
            else
            {
            	Set<String> cons = new HashSet<String>();
            	cons.add(con_id);
            	xcode_map.map.put(code, cons);
            }
            
            // assign the code to the concept node
            CTNode node = conmap.get(con_id);
            if (node != null)
            {
            	// Only codes of loaded nodes are counted in total, so the logged figure can be
            	// lower than the number of rows indexed.
            	node.addXcode(tx_id, code, quality);
            	
                total++;
                
                if (total % 10000 == 0)
                    LOGGER.debug("external codes = " + total);
            }
        }
        JDBCUtil.close(rs, ps);

        LOGGER.info("loaded external codes: " + tx_id + " : " + total);
    }
    
    /**
     * load the synonym map for concepts
     * @param dbConn
     * @param excludedIds
     * @throws Exception
     */
    private void loadConceptSynonymMap(Connection dbConn, Set<String> excludedIds) throws Exception
    {
        // sql_synonym must return the concept id and synonym text in columns 1 and 2 and a column
        // named lng_id.
        LOGGER.debug(sql_synonym);
        PreparedStatement ps = dbConn.prepareStatement(sql_synonym);
        ResultSet rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);
        int syn_count = 0;
        while (rs.next())
        {
            String id = rs.getString(1);
            String syn = rs.getString(2);
            int lng_id = rs.getInt("lng_id");

            if (excludedIds.contains(id))
                continue;
            
            CTNode n = con_map.get(id);
            if (n != null)
                n.addSynonym(lng_id, syn);
            
            // The counter includes rows whose concept has no node, so the cap and the logged total
            // refer to rows read.
            syn_count++;
            if (syn_count % 100000 == 0)
            {
                LOGGER.debug("synonyms=" + syn_count);
                if (syn_count > recordMax)
                {
                    LOGGER.warn("!!!TEST STOP!!!");
                    break;
                }
            }
        }
        JDBCUtil.close(rs, ps);
        
        LOGGER.info("finished loading concept synonyms, total=" + syn_count);
    }
    
    /**
     * load the k-values and their associated concept ids
     * @param dbConn
     * @throws Exception
     */
    private void loadKValues(Connection dbConn) throws Exception
    {
        // k1-k2 mapping
        String sql2 = "select cdr.display, cd.display from concept_rel cr, concept_display cd, concept_display cdr" +
                "  where cr.rela_id = 25 and cr.concept_id = cd.concept_id and cr.rconcept_id = cdr.concept_id" +
                " and cd.display_type_id = 3 and cdr.display_type_id = 3 ";
        LOGGER.debug(sql2);
        PreparedStatement ps = dbConn.prepareStatement(sql2);
        ResultSet rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);
        
        while (rs.next())    
            k1k2map.put(rs.getString(1), rs.getString(2));

        JDBCUtil.close(rs, ps);

        LOGGER.info("loaded k1-k2 mapping:" + k1k2map.size());
        
        // k1
        String sql1 = "select cr.rconcept_id, cd.display from concept_rel cr, concept_display cd" +
                "  where  cr.rela_id = 21 and cr.concept_id = cd.concept_id" +
                " and cd.display_type_id = 3 ";
        LOGGER.debug(sql1);
        ps = dbConn.prepareStatement(sql1);
        rs = ps.executeQuery();
        rs.setFetchSize(db_cache_size);
        
        while (rs.next())    
            conk1map.put(rs.getString(1), rs.getString(2));

        JDBCUtil.close(rs, ps);
        
        LOGGER.info("loaded concept-k1 mapping:" + conk1map.size());
    }
    


    /**
     * @param stys
     * @return sty class id
     */
    public static String classifyConceptFromSTYs(List<String> stys)
    {
        // Picks the class with the lowest priority number across the given sty ids, or "0" when
        // none maps to a class.
        String high_p_cid = null;
        if (stys != null && stys.size() > 0)
        {
            // if there are multiple STYs mapped to different classes, take the 
        	// class with heighest priority
            int high_p = 1000;
            for (int i = 0; i < stys.size(); i++)
            {
                String sty = (String )stys.get(i);
                if (sty != null)
                {
                    // Each sty id in the list must be present in sty_map, because its entry is
                    // dereferenced without a check.
                    String cname = ((STY )sty_map.get(sty)).class_name;
                    String cid = CTRelation.getClassIdForName(cname);
                    if (cid != null)
                    {
                        // check the priority
                        int priority = CTRelation.getClassPriority(Integer.parseInt(cid));
                        // Ties go to the later sty because of the <= test, and starting from 1000
                        // a priority above 1000 is never chosen; two stys with priority 3 yield
                        // the class of the second.
                        if (priority <= high_p)
                        {
                            high_p = priority;
                            high_p_cid = cid;
                        }
                    }
                }
                else
                    LOGGER.warn("stys.get(" + i + ") is null.");
            }
        }
        if (high_p_cid == null)
            high_p_cid = String.valueOf(0);// default class id 0

        return high_p_cid; 
    }
    
    /**
     * Returns false for an excluded concept id; otherwise true as soon as one sty code is not
     * excluded, so codes [X, Y] with only X excluded give true, and a null or empty list gives
     * false.
     */
    private boolean determineHealthRelated(String imuid, List<String> sidlist)
	{
		if (healthRelatedness.isExcludedImuid(imuid))
			return false;
		else
		{
			List<String> stys = getSemanticTypeCodes(sidlist);
			for (String sty : stys)
			{
				if (!healthRelatedness.isExcludedSty(sty))
					return true;
			}
			
			return false;
		}
	}
	
    /**
     * return true if the reverse relationship is added to the target node; otherwise, false.
     * @param con_id id of the concept of the original relationship
     * @param rela_id id of the original relationship
     * @param rcon concept node to add the reverse relationship
     * @param rank 
     * @return
     */
    private boolean addReverseRelation(String con_id, String rela_id, CTNode rcon, int rank, int index, boolean for_bnr)
    {
        // Adds to rcon the reverse of rela_id pointing back to con_id; the index argument is
        // passed through as the second rank of the five-argument addRelationPointer.
        try
        {
            String reverse_rela_id = (String)CTRelation.RELA_ID_REV_MAP.get(rela_id);
            // Relation ids without a reverse in CTRelation.RELA_ID_REV_MAP add nothing and return
            // false.
            if (reverse_rela_id == null)
                return false;
            return rcon.addRelationPointer(reverse_rela_id, con_id, rank, index, for_bnr);
        }
        catch (Exception ex)
        {
            // Any exception, from the lookup or from addRelationPointer, is logged with the
            // relation id and reported as false.
            LOGGER.error("invalid rela id: " + rela_id);
            
            return false;
        }
    }

    /**
     * return the semantic type label(s) for a concept
     * @param ids list of sty ids
     */
    public static List<String> getSemanticTypeLabels(List<String> ids)
    {
        // Each label is "code|name", so an STY with code "A" and name "Foo" gives "A|Foo"; every
        // id must be in sty_map, and a null list gives an empty list.
        List<String> l = new ArrayList<String>();
        if (ids != null)
        {
	        for (int i = 0; i < ids.size(); i++)
	        {
	            STY sty = sty_map.get(ids.get(i));
	            l.add(sty.code + "|" + sty.name);
	        }
        }
        return l;
    }

    /**
     * return the semantic type names for a concept
     */
    public static List<String> getSemanticTypeNames(List<String> ids)
    {
        // Names follow the order of the given ids; a null list gives an empty list.
        List<String> l = new ArrayList<String>();
        if (ids != null)
        {
	        for (int i = 0; i < ids.size(); i++)
	        {
	            STY sty = (STY )sty_map.get(ids.get(i));
	            l.add(sty.name);
	        }
        }
        return l;
    }
    
    /**
     * return the semantic type codes for a concept
     */
    public static List<String> getSemanticTypeCodes(List<String> ids)
    {
        // Codes follow the order of the given ids; a null list gives an empty list.
        List<String> l = new ArrayList<String>();
        if (ids != null)
        {
	        for (int i = 0; i < ids.size(); i++)
	        {
	            STY sty = (STY )sty_map.get(ids.get(i));
	            l.add(sty.code);
	        }
        }
        return l;
    }
    
    /**
     * @param id sty id
     * @return sty name
     */
    public static String getSemanticTypeName(String id)
    {
        // An unknown sty id gives an empty string, while the code-based lookups below give null or
        // "NO Group".
        String ret;
        STY sty = (STY )sty_map.get(id);
        if (sty != null)
            ret = sty.name;
        else
            ret = "";
        return ret;
    }
    
    /**
     * @param sty_code source code of the STY
     * @return sty name
     */
    public static String getSemanticTypeNameForCode(String sty_code)
    {
        STY sty = (STY )stycode_map.get(sty_code);
        if (sty != null)
            return sty.name;
        else
            return null;
    }

    /**
     * Get the Semantic Type Group Name for a given Semantic Type Source Code
     */
    public static String getSemanticTypeGroupForCode(String sty_code)
    {
        STY sty = (STY )stycode_map.get(sty_code);
        if (sty != null)
            return sty.class_name;
        else
            return "NO Group";
    }
    
    /**
     * @param sty_code source code of the STY
     * @return sty id
     */
    public static String getStyId(String sty_code){
        // Looks the code up in stycode_map, which holds only the first STY loaded for each sty id.
        if(stycode_map.containsKey(sty_code)){
            return stycode_map.get(sty_code).id;
        }else{
            return null;
        }
    }

    /**
     * return a set of CFNs for IMUIDs
     * @param imuids
     * @return set of CFNs
     */
    public Set<String> getCFNs(Set<Integer> imuids)
    {
        // Each id goes through getConceptNode(int), so relation expansion runs for every node;
        // unknown ids are skipped and equal CFNs collapse in the set.
        Set<String> set = new HashSet<String>();
        if (imuids != null && imuids.size() > 0)
        {
            // An exception stops the loop, and the set collected so far is returned.
            try
            {
                Iterator<Integer> ite = imuids.iterator();
                while (ite.hasNext())
                {
                    Integer id = (Integer)ite.next();
                    CTNode node = this.getConceptNode(id.intValue());
                    if (node != null)
                        set.add(node.getCFN());
                }
            }
            catch (Exception e)
            {
                LOGGER.debug(e);
            }
        }
        return set;
    }
    
    /**
     * Reflects the configuration flag, which can be true even when useCache prevented synonyms
     * from being loaded.
     */
    public boolean isSynonymLoaded()
    {
    	return includeSyns;
    }
    
    /**
     * Return the list of the synonyms's name for a concept id
     * @param id imuid
     * @return List of synonym-names
     */
    private List<String> loadSynonymsForConcept(String id)
    {
        // Opens its own connection from the "database" config and closes it in the finally block.
        List<String> syns = new LinkedList<String>(); 
        
        Connection dbConn = Utils.getDB(Config.getConfig("database"));
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try
        {
            String sql = "select concept_id, str, rank, google_article_count_rank from concept_synonyms" +
                    " where concept_id = ? order by concept_id, rank DESC, google_article_count_rank DESC";
            ps = dbConn.prepareStatement(sql);
            // The id must parse as an int; a NumberFormatException is caught below and leaves the
            // list empty.
            ps.setInt(1, Integer.parseInt(id));
            rs = ps.executeQuery();
            while (rs.next())
                syns.add(rs.getString(2));
        }
        catch (Exception e)
        {
            LOGGER.error("failed to query synonyms for concept_id '" + id + "': " + e, e);
        }
        finally
        {
            JDBCUtil.close(rs, ps, dbConn);
        }
        
        return syns;
    }
    
    /**
     * return KValues for the given concept id
     * @param concept_id
     * @return
     */
    public KValues getKValues(String concept_id)
    {
        // Returns null when the concept has no entry in conk1map; otherwise K1 is set, and K2 only
        // when that value is also a key of k1k2map.
        KValues kv = null;
        if (conk1map.containsKey(concept_id))
        {
            kv = new KValues();
            String k1 = conk1map.get(concept_id);
            kv.setK1(k1);
            if (k1k2map.containsKey(k1))
            {
                kv.setK2(k1k2map.get(k1));
            }
        }
        
        return kv;
    }
    
    public String getK2ForK1(String k1)
    {
        return k1k2map.get(k1);
    }
    
    // health vs. nothealthrelated
    public String getK3ForK2(String k2)
    {
        // Only the exact string "nothealthrelated" gives "nonhealth"; any other value, including
        // null, gives "health".
        if ("nothealthrelated".equals(k2))
            return "nonhealth";
        else
            return "health";
    }
    
    /**
     * For class 5 this writes taxon.5.stats, and taxon.5 with full profiles when content is true,
     * into dir; it returns the number of nodes written, or the count reached when an exception is
     * printed.
     */
    public int checkConceptClass(int c, boolean content, String dir)
    {
        int count = 0;
        try
        { 
            FileWriter fw = null;
            if (content)
            {
                File file = new File(dir, "taxon." + c);
				fw = new FileWriter(file);
                System.out.println("writing concept profiles to " + file.getAbsolutePath() + " ... ");
            }

            File sta_file = new File(dir, "taxon." + c + ".stats");
			FileWriter sta_fw = new FileWriter(sta_file);
            System.out.println("writing concept stats to " + sta_file.getAbsolutePath() + " ... ");

            // c must be a valid index into CTRelation.CLASS_NAMES; otherwise the exception is
            // caught below and the method returns 0.
            sta_fw.write("#" + CTRelation.CLASS_NAMES[c] + "\t" + CTRelation.getClassRelationNamesAsString(c) + "\n");
            
        	// When the class has a set in classMap, nodes are also printed to standard output.
        	if (classMap.containsKey(String.valueOf(c)))
        	{
        		// classMap keys are strings, so the int class id is converted before lookup; ids
        		// without a node in con_map are skipped.
        		Set<String> imuids = classMap.get(String.valueOf(c));
        		for (String imuid : imuids)
        		{
        			CTNode node = con_map.get(imuid);
        			if (node != null)
        			{
	            		System.out.println(node);
	            		if (fw != null)
	            			fw.write(node.getProfile("\n", true));
	            		sta_fw.write(node.getConceptName() + "\t" + node.getConceptID() + "\t" + node.getClassRelationCountsAsString() + "\n");
	            		count++;
        			}
        		}
        	}
        	else
        	{
	            // Without a classMap entry, every node in con_map is scanned and matched on
	            // getClassId.
	            Iterator ite = con_map.keySet().iterator();
	            while (ite.hasNext())
	            {
	                String key = (String) ite.next();
	                CTNode node = (CTNode) con_map.get(key);
	                if (c == node.getClassId())
	                {
	                    if (fw != null)
	                        fw.write(node.getProfile("\n", true));
						sta_fw.write(node.getConceptName() + "\t" + node.getConceptID() + "\t" + node.getClassRelationCountsAsString() + "\n");
	                    count++;
	                }
	            }
        	}

            System.out.println("number of concepts in class " + CTRelation.CLASS_NAMES[c] + "[" + c + "]: " + count);

            if (fw != null)
                fw.close();
            sta_fw.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return count;
    }

    /**
     * Sums the counts of checkConceptClass over every class id in
     * CTRelation.MEDICAL_CONCEPT_CLASSES.
     */
    public void dumpTaxonMedicalClasses(boolean content, String dir)
    {
        // concept counts
    	int total = 0;
        for (int i = 0; i < CTRelation.MEDICAL_CONCEPT_CLASSES.length; i++)
        {
        	total += checkConceptClass(CTRelation.MEDICAL_CONCEPT_CLASSES[i], content, dir);
        }
        System.out.println("total number of medical concepts classified: " + total);
    }

    public int checkTaxon(boolean content, String dir)
    {
        int count = 0;
        
        return count;
    }

    /**
     * Holds one row of the sty table; equality and hash use only the id, so two STYs with the same
     * id and different names count as equal.
     */
    public static class STY implements Serializable
	{
    	public final String id;
    	public final String name;
    	public final String code;
    	public final String class_name;
    	
    	public STY(String i, String n, String c, String cn)
    	{
    		id = i;
    		name = n;
    		code = c;
    		class_name = cn;
    	}
    	
    	@Override
		public int hashCode()
    	{
    		// The id must not be null, since hashCode and equals dereference it.
    		return id.hashCode();
    	}
    	
    	@Override
		public boolean equals(Object obj)
	    {
	    	if (obj != null && obj instanceof STY)
	    	{
		    	STY that = (STY )obj;
		    	return id.equals(that.id);
	    	}
	    	else
	    		return false;
	    }
	    
	}
	
    /**
     * KBManager and TermTypeMap are initialised before getInstance, because init reads settings
     * from KBManager.
     */
    public static void main(String args[])
    {
        String usage = "usage: ConceptTaxon [-id imuid | -class class-id | -taxon] [-o analysis-dir]\n" + 
                "-id      to profile the concept\n" + 
                "-class   to profile the class\n" + 
                "-taxon   to profile the tanonomy\n";
        
        int profile = 0;
        String id = null;
        String class_id = null;
        String analysis_dir = null;
        
        try
        {
        	KBManager.init();
        	
        	TermTypeMap.init();
        	
            // Runs first, so a serialization failure aborts before any argument is parsed and
            // shows the usage text.
            checkCTNodeSerialization();

            // parse agruments
	        for (int i = 0; i < args.length; i++)
	        {
	        	// Flags that take a value read the next argument, and a missing value throws and
	        	// ends in the usage text; when several profile flags appear, the last one wins.
	        	if (args[i].equals("-id"))
	        	{
	        		profile = 1;
	        		id = args[++i];
	        	}
	        	else if (args[i].equals("-class"))
	        	{
	        		profile = 2;
	        		class_id = args[++i];
	        	}
	        	else if (args[i].equals("-taxon"))
	        	{
	        		profile = 3;
	        	}
	        	else if (args[i].equals("-o"))
	        	{
	        		analysis_dir = args[++i];
	        	}
	        }
	        
	        // Loads the whole taxonomy through init; with no profile flag nothing more happens.
	        ConceptTaxon taxon = ConceptTaxon.getInstance();
	        
            // profile a concept
            if (profile == 1)
                System.out.println(taxon.getConceptNode(id).getProfile("\n", true));
            else if (profile == 2)
            {
                // Without -o the directory is null, and the File constructor then resolves the
                // names against the working directory.
                taxon.checkConceptClass(Integer.parseInt(class_id), true, analysis_dir);
            }
            else if (profile == 3)
            {
                taxon.checkTaxon(true, analysis_dir);
            }
        }
        catch (Exception e)
        {
            System.err.println(usage);
        }
    }
    
    /**
     * Round-trips a small CTNode with two relation pointers through Java serialization and prints
     * it before and after, so a node type that cannot be serialized throws here.
     */
    public static void checkCTNodeSerialization() throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        
        CTNode node = new CTNode("123");
        node.addRelationPointer("1", "20", 1, 2, 3, true);
        node.addRelationPointer("1", "30", 1, 2, 3, true);
        System.out.println(node);
        
        oos.writeObject(node);
        
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bais);
        
        CTNode node2 = (CTNode )ois.readObject();
        System.out.println(node2);
    }

	/**
	 * Returns a copy, so callers cannot change stygroup_map; an unknown group gives
	 * Collections.emptySet, which rejects changes while copies of known groups accept them.
	 */
	public Set<STY> getSemanticTypesForStyGroup(String styGroup)
	{
		Set<STY> stys = stygroup_map.get(styGroup);
		if (stys == null)
		{
			return Collections.emptySet();
		}
		return new HashSet<STY>(stys);
	}
}
