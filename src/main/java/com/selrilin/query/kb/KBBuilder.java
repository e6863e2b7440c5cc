/*
 * Command-line tool that rebuilds the knowledge-base synonym maps, optionally as a cache build,
 * and then updates the version file in the configured KB directory. The constructor must run first
 * because it sets the static kbdir and version_file fields and initialises KBManager. main reads
 * the flags, builds one KBBuilder, runs one of the two build paths, and exits with status 0 on
 * success or 1 after any exception.
 */
package com.selrilin.query.kb;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;

import java.io.File;

import org.apache.log4j.Logger;

public class KBBuilder {
	private static final Logger LOGGER=Logger.getLogger(KBBuilder.class);
	
	/**
	 * Static, but assigned only by the constructor; main relies on having built a KBBuilder before
	 * reading version_file.
	 */
	private static File kbdir;
	private static File version_file;
	public KBBuilder() {
		Config config=Config.getConfig("qe");
		LOGGER.info("config dir="+Config.getConfigDir());
		kbdir=new File(config.getValue("kb_dir"));
		version_file=new File(kbdir, "version");
		KBManager.init();
	}

	public void buildSynMaps(File analysis_dir) throws Exception {
		long start=System.currentTimeMillis();
		// Cache use is turned off so the maps are built from the analysis files.
		KBManager.get().setUseCache(false);
		SynonymConceptMap scm=new SynonymConceptMap();
		scm.createSynonymConceptMap(analysis_dir);
		LinkerConceptMap lcm=new LinkerConceptMap();
		lcm.createSynonymConceptMap(analysis_dir);
		long span=(System.currentTimeMillis()-start)/1000;
		LOGGER.info("DONE! time(s): "+span+", freememory(k):"+Runtime.getRuntime().freeMemory()/1000);
	}
	
	public void buildCache(String analysis_dir) throws Exception {
		long start=System.currentTimeMillis();
		// The cache build turns on cache writing with cache reading off and starts from empty
		// caches; shutdown at the end of this method ends that KBManager session.
		KBManager.get().setMakeCache(true);
		KBManager.get().setUseCache(false);
		KBManager.get().initEmptyCaches();		
		
		File analysisdir=new File(analysis_dir);
		ConceptTaxon.getInstance();
		LOGGER.debug("free memory(k):"+Runtime.getRuntime().freeMemory()/1000);
		// Loading the taxonomy is forced first, and a GC is requested after each heavy stage so
		// memory is freed before the next map is built.
		System.gc();
		
		SynonymConceptMap scm=new SynonymConceptMap();
		scm.createSynonymConceptMap(analysisdir);
		LOGGER.debug("free memory(k):"+Runtime.getRuntime().freeMemory()/1000);
		System.gc();
		
		LinkerConceptMap lcm=new LinkerConceptMap();
		lcm.createSynonymConceptMap(analysisdir);
		LOGGER.debug("free memory(k):"+Runtime.getRuntime().freeMemory()/1000);
		System.gc();
		
		KBManager.get().shutdown();
		long span=(System.currentTimeMillis()-start)/1000;
		LOGGER.info("DONE! time(s): "+span+", freememory(k):"+Runtime.getRuntime().freeMemory()/1000);
	
	}	
	
	public static void main(String[] args) {
		String usage="usage: KBBuilder [-map | -mapcache] analysis-dir \n"
			+"       -map     to create synonym concept map files; \n"
			+"       -mapcache   to create synonym concept map files and qekb cache;\n";
		
		try {
			boolean create_map=false;
			boolean create_cache=false;
			String analysis_dir=null;
			for(int i=0;i<args.length;i++) {
				if(args[i].equals("-map")) {
					create_map=true;
					// The flag's value is the next argument; a flag given last throws
					// ArrayIndexOutOfBoundsException, which reaches the catch and prints usage.
					analysis_dir=args[++i];
				}else if(args[i].equals("-mapcache")) {
					create_cache=true;
					analysis_dir=args[++i];
				}
			}
			
			KBBuilder builder=new KBBuilder();			
			// With neither flag, analysis_dir stays null and new File(null) throws
			// NullPointerException, so the run also ends in the usage path with status 1.
			File dir=new File(analysis_dir);
			if(create_map) {
				builder.buildSynMaps(dir);
				Utils.updateQEKBVersionFile(version_file);
			}else if(create_cache) {
				builder.buildCache(analysis_dir);
				Utils.updateQEKBVersionFile(version_file);
			}
			System.exit(0);
		}catch(Exception e) {
			LOGGER.error(e,e);
			System.err.println(usage);
			System.exit(1);
		}
	}

}
