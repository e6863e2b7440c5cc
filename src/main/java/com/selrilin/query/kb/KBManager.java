package com.selrilin.query.kb;

import com.selrilin.util.Config;

import java.io.File;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;

/**
 * Manager of the QE knowledge base and its caches
 * 
 */
public class KBManager {

	private final static Logger LOGGER = Logger.getLogger(KBManager.class);
	private File kbdir;
	
	/**
	 * cache directory default to under kb_dir
	 */
	private File kbcachedir;
	
	/**
	 * for organized caches, there is one cache dir for general usage
	 */
	private File workingCacheDir;
			
	/**
	 * Maximum record number to apply, use it to control loading/saving process for testing; primarily used in synonym map loading
	 */
	private int recordMax = 2147483647;
	
	/**
	 * cache manager for KB and related cache items
	 */
	private static CacheManager cacheMgr;
	
	/**
	 * if use caches (otherwise default to memory)
	 */
	private boolean useCache;
	
	/**
	 * indicating the process is to make caches
	 */
	private boolean makeCache;
	
	/**
	 * concept map cache
	 */
	private Cache con_map_cache;
	
	/**
	 * concept-synonym map cache
	 */
	private Cache con_syn_map_cache;
	
	/**
	 * synonym-concept map cache
	 */
	private Cache syn_map_cache;
	
	/**
	 * synonym-concept map cache for search
	 */
	private Cache se_syn_map_cache;
	
	/**
	 * synonym-concept map cache for index
	 */
	private Cache inx_syn_map_cache;
	
	/**
	 * synonym-concept map cache for linker
	 */
	private Cache linker_syn_map_cache; 

	private static KBManager _instance;
	
	/**
	 * Private constructor, setup configuration parameters for all knowledge base manager items
	 * @throws Exception
	 */
	private KBManager() throws Exception {
		// Every path below comes from the "qe" config. kb_cache_dir is resolved under kb_dir,
		// while working_cache_dir stands on its own.
		Config config = Config.getConfig("qe");
		kbdir = new File(config.getValue("kb_dir"));
		kbcachedir = new File(kbdir, config.getValue("kb_cache_dir"));
		workingCacheDir = new File(config.getValue("working_cache_dir"));
		// Without tx_map_record_max the limit stays at Integer.MAX_VALUE, so every record is
		// loaded.
		recordMax = config.getValueAsInt("tx_map_record_max", recordMax);	
		
		useCache = config.getValueAsBoolean("ehcache.enabled", false);
		LOGGER.info("useCache=" + useCache);
	}
	
	/**
	 * Only the first call builds the instance, and later calls do nothing. A failure is logged and
	 * rethrown unchecked, so _instance stays null.
	 */
	public static void init() {
		try {
			if(_instance == null) {
				_instance = new KBManager();
			}
		} catch (Exception e) {
			LOGGER.error("failed to init QEKB: " + e, e);
			throw new RuntimeException("failed to init qekb!!!");
		}
	}
	
	/**
	 * Returns null until init() has run without error.
	 */
	public static KBManager get() {
		return _instance;
	}
	
	/**
	 * Build ehcache for QEKB, with caution: it clears existing cache!
	 * 
	 * an existing cache directory is renamed with a ".bk" suffix
	 * @throws Exception 
	 */
	public void initEmptyCaches() throws Exception {
		/** building caches, so no need to load cache */
		useCache = false;
		makeCache = true;
		LOGGER.info("building ehcache for QEKB in " + kbcachedir.getCanonicalPath());
		
		// After the rename, exists() should be false. If the rename failed, the check below stops
		// the build so existing cache files are not overwritten.
		if (kbcachedir.exists()) {
			// back up existing dir
			kbcachedir.renameTo(new File(kbcachedir.getCanonicalPath() + ".bk"));
		}
		if (!kbcachedir.exists()) {
			kbcachedir.mkdir();
		} else {
			throw new RuntimeException("stop! qekb/cache exists already!");
		}

		File ehcache_build_conf = new File(Config.getConfigDir(), Config.getConfig("qe").getValue("ehcache.build.config.file"));
		// Uses the build config file, not the runtime one that useCaches() reads. This replaces
		// the static manager shared by every instance.
		cacheMgr = new CacheManager(ehcache_build_conf.getCanonicalPath());
		
		File store_path = new File(cacheMgr.getDiskStorePath());
		LOGGER.info("ehcache path=" + store_path.getCanonicalPath());
		
		/** empty previous caches, assuming the same configuration file and caches */
		LOGGER.info("clear all caches ...");
		// Clears whatever the disk store already holds for the configured caches, so a build
		// starts empty.
		cacheMgr.clearAll();
		
		// Must run after cacheMgr is assigned, because createCaches() looks up every cache by name
		// on it.
		createCaches();
	}
	
	/**
	 * use caches from previous build
	 * @throws Exception
	 */
	public void useCaches() throws Exception {
		LOGGER.info("creating ehcache from QEKB cache in " + workingCacheDir.getCanonicalPath());
		
		File ehcache_conf = new File(Config.getConfigDir(), Config.getConfig("qe").getValue("ehcache.config.file"));
		cacheMgr = new CacheManager(ehcache_conf.getCanonicalPath());
		
		File store_path = new File(cacheMgr.getDiskStorePath());
		// Creates only the last directory level. A missing parent leaves the store path absent.
		if(!store_path.exists())  {
			store_path.mkdir();
		}
		LOGGER.info("ehcache path=" + store_path.getCanonicalPath());
		createCaches();
		
		/** safety check: syn map cache shall not be empty */
		if(syn_map_cache.getSize()==0) {
			throw new RuntimeException("empty synonym-concept map, cache may be corrupted!!!");
		}
	}

	/**
	 * get qe caches
	 */
	private void createCaches() { 
		con_map_cache = cacheMgr.getCache("conmap");
		LOGGER.info(con_map_cache.getStatistics());
		
		con_syn_map_cache = cacheMgr.getCache("consynmap");
		LOGGER.info(con_syn_map_cache.getStatistics());
		
		syn_map_cache = cacheMgr.getCache("synconmap");
		LOGGER.info(syn_map_cache.getStatistics());
		
		se_syn_map_cache = cacheMgr.getCache("synconmap.search");
		LOGGER.info(se_syn_map_cache.getStatistics());
		
		inx_syn_map_cache = cacheMgr.getCache("synconmap.index");
		LOGGER.info(inx_syn_map_cache.getStatistics());
		
		linker_syn_map_cache = cacheMgr.getCache("synconmap.linker");
		LOGGER.info(linker_syn_map_cache.getStatistics());
	}

	public int getMaxRecord() {
		return recordMax;
	}
	
	public void setUseCache(boolean b) {
		useCache = b;
	}
	
	public boolean useCacheOrNot() {
		return useCache;
	}
	
	public boolean makeCacheOrNot() {
		return makeCache;
	}
	
	public void setMakeCache(boolean b) {
		makeCache = b;
	}
	
	public Cache getConMapCache() {
		return con_map_cache;
	}
	
	public Cache getConSynMapCache() {
		return con_syn_map_cache;
	}
	
	public Cache getSynMapCache() {
		return syn_map_cache;
	}
	
	public Cache getSynMapSearchCache() {
		return se_syn_map_cache;
	}
	
	public Cache getSynMapIndexCache() {
		return inx_syn_map_cache;
	}
	
	public Cache getLinkerSynMapCache() {
		return linker_syn_map_cache;
	}
	
	/**
	 * Lower-cases the code before lookup, so "CA" and "ca" resolve the same. A null code throws.
	 */
	public static String stateCodetoStateName(String code) {
		return KBHelper.stateCodetoStateName(code.toLowerCase());
	}

	/**
	 * Safe to call before any cache setup, since it does nothing while cacheMgr is null.
	 */
	public void shutdown() {
		if(cacheMgr!=null) {
			LOGGER.info("shutdown QEKB cache...");
			cacheMgr.shutdown();
		}
	}
	
	public static void main(String[] args) {
	}
	
}
