/*
 * Starts loading the taxonomy, concept terms, both synonym maps and the POS tagger in parallel and
 * hands each result out through a static Future. init must be called before any getter, because
 * the futures are null until it has run. Each getter blocks until its load finishes and turns an
 * interrupt or load failure into a RuntimeException. completeLoadingAll waits on all five in turn
 * so callers can make sure everything is in memory.
 */
package com.selrilin.query.kb;

import com.selrilin.query.textmining.PosTagger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class KBLoader {
	private static final Logger LOGGER=Logger.getLogger(KBLoader.class);
	/**
	 * Static while init is an instance method, so every KBLoader shares these futures and a second
	 * init replaces them.
	 */
	private static Future<ConceptTaxon> taxon;
	private static Future<ConceptTerms> terms;
	private static Future<SynonymConceptMap> syns;
	private static Future<LinkerConceptMap> syns_linker;
	private static Future<PosTagger> pos;
	
	public void init() {
		// Five threads, one per load task, so all five start at once.
		ExecutorService es = Executors.newFixedThreadPool(5);
	        
		try {
			LOGGER.info("start loading data in separate threads, free memory="+Runtime.getRuntime().freeMemory());
			Callable<ConceptTaxon> run_taxon = 
	        	new Callable<ConceptTaxon>() {
		            public ConceptTaxon call(){
		                return ConceptTaxon.getInstance(); 
		            }
	        	};
	        taxon = es.submit(run_taxon); 
	        
	        Callable<ConceptTerms> run_terms = 
		        	new Callable<ConceptTerms>() {
			            public ConceptTerms call(){
			                return ConceptTerms.getInstance(); 
			            }
		        	};
		    terms = es.submit(run_terms); 
		    
		    Callable<SynonymConceptMap> run_syns = 
		        	new Callable<SynonymConceptMap>() {
			            public SynonymConceptMap call(){
			                return SynonymConceptMap.getInstance(); 
			            }
		        	};
		    syns = es.submit(run_syns);
		    
		    Callable<LinkerConceptMap> run_linker_syns = 
		        	new Callable<LinkerConceptMap>() {
			            public LinkerConceptMap call(){
			                return LinkerConceptMap.getInstance(); 
			            }
		        	};
		    syns_linker = es.submit(run_linker_syns);
	        
		    Callable<PosTagger> run_pos = 
	        	new Callable<PosTagger>() {
		            public PosTagger call(){
		                return PosTagger.get(); 
		            }
	        	};
	        pos = es.submit(run_pos);

		}catch(Exception e) {
			LOGGER.error("failed to load KB in future threads: "+e,e);
		}finally {
			// shutdown stops new submissions but lets the five submitted loads run to completion.
			if (es != null)
			    es.shutdown();
		}
	}

	public static ConceptTaxon getConceptTaxon() {
		try {
			// Blocks until the taxonomy load ends; an exception thrown inside getInstance comes
			// back as the cause of the ExecutionException wrapped here.
			return taxon.get();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}		
	}

	public static ConceptTerms getConceptTerms() {
		try {
			return terms.get();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}		
	}
	
	public static SynonymConceptMap getSynonymConceptMap() {
		try {
			return syns.get();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}		
	}
	
	public static LinkerConceptMap getLinkerConceptMap() {
		try {
			return syns_linker.get();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Same blocking and wrapping as the other getters, for the tagger returned by PosTagger.get.
	 */
	public static PosTagger getPosTagger() {
		try {
			return pos.get();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}		
	}
	
	//make sure all KB data is loaded
	public void completeLoadingAll() {
		// The elapsed time covers only the wait for loads still running when this is called, not
		// the whole load since init.
		long start=System.currentTimeMillis();
		// Waits on each future in a fixed order; the first failing load throws and the later ones
		// are not awaited.
		getConceptTaxon();
		getConceptTerms();
		getSynonymConceptMap();
		getLinkerConceptMap();
		getPosTagger();
		long end=System.currentTimeMillis();
        long time = (end-start)/1000;
		LOGGER.info("end loading data, free memory="+Runtime.getRuntime().freeMemory()+
				", elaspsed time="+time+"(s)");
	}
	
}
