/*
 * Applies live edits to synonyms, spelling corrections, term types, stopwords and stemming
 * corrections, and records each edit as an Update through UpdateTables. The public edit methods
 * change the in-memory structures first and record the edit only when that change succeeds. When
 * the config enables it, construction replays the stored updates once by passing false to the
 * UpdateTables fetchers. After that, a daemon timer passes true to the same fetchers at each
 * interval. Analyzer edits rebuild the query analyzer and re-add the synonyms that contain the
 * changed token, so their keys match the new analyzer. With the feature disabled, updateTables and
 * timer stay null.
 */
package com.selrilin.query.kb.update;

import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.query.kb.TermTypeMap;
import com.selrilin.util.Config;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/** 
 * Manage all dynamic updates in real time, including: updates, addition, deletion
 */

public class DynamicUpdateMgr 
{
	private static final Logger LOGGER = Logger.getLogger(DynamicUpdateMgr.class);
	
	private UpdateTables updateTables;
	private Timer timer;
	/**
	 * Minutes. This default applies only when the config omits dynamic_update_interval.
	 */
	private int timeInterval=10; 
	private static DynamicUpdateMgr _instance;
	
	private DynamicUpdateMgr()
    {	
		boolean enable = Config.getConfig("qe").getValueAsBoolean("dynamic_update_enabled", false);
		if (enable)
		{	
			this.updateTables = new UpdateTables();
		
			//force updates when starts up
			this.forceUpdate();
		
			//start timer
			timeInterval = Config.getConfig("qe").getValueAsInt("dynamic_update_interval", 10);  //from configs (min)
			timer = new Timer("updateTimer", true);
			// With an interval of 10, the first run comes after 60000 ms and later runs every
			// 600000 ms.
			timer.schedule(new MonitorTask(), 1000*60, timeInterval*1000*60); //start with a delay (1 min) and then every n minutes
			LOGGER.info("started dynamic update timer");	
		}
    }
	
	public static void init()
	{
        if (_instance == null) {
            _instance = new DynamicUpdateMgr();
        }
	}
	
	/**
	 * Returns null until init has been called.
	 */
	public static DynamicUpdateMgr get() {
		return _instance;
	}
	
	/** cancels the update timer;
	 * the timer runs on a daemon thread
	 */
	public void shutdown() {
		// Requires that dynamic updates were enabled, since the timer is created only then.
		timer.cancel();
	}

	public List<Update> getUpdates() {
		return updateTables.getUpdates();
	}

	public boolean setUpdateStatus(String type, String action, String change, String status) {
		return updateTables.changeUpdateStatus(type, action, change, status);
	}

	public boolean removeUpdate(String type, String action, String change) {
		return updateTables.removeUpdate(type, action, change);
	}
	
	public boolean addSynonym(String term, String imuid)
	{
		// Only concepts already present in the main taxonomy get synonyms, and the edit is
		// recorded only if the map reports that it changed.
		if (ConceptTaxon.getInstance().hasConcept(imuid))
		{
			if (SynonymConceptMap.getInstance().addSynonym(term, imuid))
			{
				UpdateSyn ud = new UpdateSyn();
				ud.setImuid(imuid);
				ud.setTerm(term);
				ud.setAct(Update.ACT_ADD);
				ud.createChange();
				updateTables.insertUpdate(ud);		
				return true;
			}
		}		
		return false;
	}
	
	public boolean deleteSynonym(String term)
	{
		boolean removed = SynonymConceptMap.getInstance().removeSynonym(term);
		if (removed)
		{
			UpdateSyn ud = new UpdateSyn();
			// A removal records an empty concept id because replaying a removal uses only the
			// term.
			ud.setImuid("");
			ud.setTerm(term);
			ud.setAct(Update.ACT_DEL);
			ud.createChange();
			updateTables.insertUpdate(ud);
			return true;
		}
		
		return false;
	}
	
	public boolean addTermType(String term, int type)
	{		
		try
		{
			// Any exception, from the map change or from recording it, is logged and reported as
			// false. If recording fails, the in-memory change remains.
			TermTypeMap.get().addOriginalTermType(term, type);
			
			UpdateTermtype ud = new UpdateTermtype();
			ud.setTerm(term);
			ud.setTermtype(type);
			ud.setAct(Update.ACT_ADD);
			ud.createChange();
			updateTables.insertUpdate(ud);
			
			return true;
		}
		catch(Exception e)
		{
			LOGGER.error(e,e);
			return false;
		}
	}
	
	public boolean removeTermType(String term, int type)
	{	
		try
		{
			TermTypeMap.get().removeOriginalTermType(term, type);
		
			UpdateTermtype ud = new UpdateTermtype();
			ud.setTerm(term);
			ud.setTermtype(type);
			ud.setAct(Update.ACT_DEL);
			ud.createChange();
			updateTables.insertUpdate(ud);
			
			return true;
		}
		catch(Exception e)
		{
			LOGGER.error(e,e);
			return false;
		}
	}
	
	public boolean addStopword(String word)
	{
		// The steps run in order. The stopword set changes first, then a fresh analyzer is built
		// and installed, and only then are the synonyms containing the word found and re-added
		// under the new normalization.
		if (AnalyzerHelper.addStopword(word))
		{
			// find all other synonyms affected by this
			ConceptAnalyzer ca = AnalyzerHelper.createQueryConceptAnalyzer();
			SynonymConceptMap.getInstance().setAnalyzer(ca);
			Map<String, String> affected_syns = SynonymConceptMap.getInstance().findSynonymsIncludingToken(word);
			
			for (String syn : affected_syns.keySet())
			{
				String con_id = affected_syns.get(syn);
				SynonymConceptMap.getInstance().addSynonym(syn, con_id);
			}
			
			//add update to update tables
			UpdateStopword ustop = new UpdateStopword();
			ustop.setToken(word);
			ustop.setAct(Update.ACT_ADD);
			ustop.createChange();
			updateTables.insertUpdate(ustop);
			// The affected synonyms are stored along with the update so that timer runs can
			// rebuild their keys.
			updateTables.insertAffectedSyns(affected_syns);
			
			return true;
		}
		return false;
	}

	// re-add the affected synonyms and record them with the update
	public boolean deleteStopword(String word)
	{
		if (AnalyzerHelper.deleteStopword(word))
		{
			// find all other synonyms affected by this
			ConceptAnalyzer ca = AnalyzerHelper.createQueryConceptAnalyzer();
			SynonymConceptMap.getInstance().setAnalyzer(ca);
			Map<String, String> affected_syns = SynonymConceptMap.getInstance().findSynonymsIncludingToken(word);
			
			for (String syn : affected_syns.keySet())
			{
				String con_id = affected_syns.get(syn);
				SynonymConceptMap.getInstance().addSynonym(syn, con_id);
			}
			
			//add update to update tables
			UpdateStopword ustop = new UpdateStopword();
			ustop.setToken(word);
			ustop.setAct(Update.ACT_DEL);
			ustop.createChange();
			updateTables.insertUpdate(ustop);
			updateTables.insertAffectedSyns(affected_syns);
			return true;
		}
		return false;
	}
	
	public boolean addStemmingCorrection(String term, String stem)
	{
		if (AnalyzerHelper.addStemmingCorrection(term, stem))
		{
			// find all other synonyms affected by this
			ConceptAnalyzer ca = AnalyzerHelper.createQueryConceptAnalyzer();
			SynonymConceptMap.getInstance().setAnalyzer(ca);
			Map<String, String> affected_syns = SynonymConceptMap.getInstance().findSynonymsIncludingToken(term);
			
			for (String syn : affected_syns.keySet())
			{
				String con_id = affected_syns.get(syn);
				SynonymConceptMap.getInstance().addSynonym(syn, con_id);
			}
			
			//add update to update tables
			UpdateStemming ud = new UpdateStemming();
			ud.setTerm(term);
			ud.setStem(stem);
			ud.setAct(Update.ACT_ADD);
			ud.createChange();
			updateTables.insertUpdate(ud);
			updateTables.insertAffectedSyns(affected_syns);
			
			return true;
		}
		return false;
	}
	
	public boolean deleteStemmingCorrection(String term)
	{
		// Returns the stem that was removed, or null when the term had no correction. The stem is
		// kept in the record so the deletion can be replayed.
		String stem = AnalyzerHelper.deleteStemmingCorrection(term);
		if (stem!=null)
		{
			// find all other synonyms affected by this
			ConceptAnalyzer ca = AnalyzerHelper.createQueryConceptAnalyzer();
			SynonymConceptMap.getInstance().setAnalyzer(ca);
			// Affected synonyms are found by the corrected term, not by its stem.
			Map<String, String> affected_syns = SynonymConceptMap.getInstance().findSynonymsIncludingToken(term);
			
			for (String syn : affected_syns.keySet())
			{
				String con_id = affected_syns.get(syn);
				SynonymConceptMap.getInstance().addSynonym(syn, con_id);
			}
			
			//add update to update tables
			UpdateStemming ud = new UpdateStemming();
			ud.setTerm(term);
			ud.setStem(stem);
			ud.setAct(Update.ACT_DEL);
			ud.createChange();
			updateTables.insertUpdate(ud);			
			updateTables.insertAffectedSyns(affected_syns);
			
			return true;
		}
		return false;
	}
	
	public boolean addSpellingCorrection(String term, String correction)
	{
		if (SynonymConceptMap.getInstance().addSpellingCorrection(term, correction))
		{
			UpdateSpell ud = new UpdateSpell();
			ud.setCorrectTerm(correction);
			ud.setTerm(term);
			ud.setAct(Update.ACT_ADD);
			ud.createChange();
			updateTables.insertUpdate(ud);
			return true;
		}
		return false;
	}
	
	public boolean deleteSpellingCorrection(String term)
	{
		// The deletion counts as done only when a non-empty list of removed corrections comes
		// back.
		List<String> l = SynonymConceptMap.getInstance().removeSpellingCorrection(term);
		if (l!=null && l.size()>0)
		{
			UpdateSpell ud = new UpdateSpell();
			ud.setCorrectTerm("");
			ud.setTerm(term);
			ud.setAct(Update.ACT_DEL);
			ud.createChange();
			updateTables.insertUpdate(ud);
			return true;
		}
		return false;
	}
	
	/**
	 * timer
	 */
	class MonitorTask extends TimerTask 
	{
		@Override
		public void run() {
			try
			{
				// RuntimeExceptions are caught here because an uncaught exception ends a
				// java.util.Timer thread and cancels every later run.
				DynamicUpdateMgr.this.applyNewUpdates();
			}
			catch(RuntimeException e)
			{
				LOGGER.error(e,e);
			}
		}
	}
	
	/**
	 * Synonyms and spellings are applied first, then term types, then analyzer changes.
	 */
	private void applyNewUpdates()
	{
		// 1. manage different update types here: synonym, spelling

		// 1.1 synonyms
		List<Update> slist = this.updateTables.getSynonymUpdates(true);
		this.updateSynonyms(slist);

		// 2. TermType - 
		List<Update> ttlist = this.updateTables.getTermTypeUpdates(true); 
		this.updateTermTypes(ttlist);

		// 3. analyzer - stopwords, stemming corrections
		List<Update> alist = this.updateTables.getAnalyzerUpdates(true);
		this.updateAnalyzerAndTaxonomy(alist);

	}
	
	/**
	 * update analyzers (stopwords, stemming corrections) dynamically
	 * @param updates
	 */
	private void updateAnalyzerAndTaxonomy(List<Update> updates)
	{
		// Every update in the list, whatever its type, rebuilds the analyzer and re-adds the full
		// set of stored affected synonyms. Three updates therefore cause three rebuilds.
		for (Update u : updates)
		{
			// analyzer
			if (u instanceof UpdateStopword)
			{
				UpdateStopword ustop = (UpdateStopword)u;
				String act = ustop.getAct();
				if (Update.ACT_ADD.equals(act))
				{
					AnalyzerHelper.addStopword(ustop.getToken());
				}
				else if (Update.ACT_DEL.equals(act))
				{
					AnalyzerHelper.deleteStopword(ustop.getToken());
				}
			}
			else if (u instanceof UpdateStemming)
			{
				UpdateStemming ud = (UpdateStemming)u;
				String act = ud.getAct();
				if (Update.ACT_ADD.equals(act))
				{
					AnalyzerHelper.addStemmingCorrection(ud.getTerm(), ud.getStem());
				}
				else if (Update.ACT_DEL.equals(act))
				{
					AnalyzerHelper.deleteStemmingCorrection(ud.getTerm());
				}			
			}
			
			// refresh synonym map
			ConceptAnalyzer ca = AnalyzerHelper.createQueryConceptAnalyzer();
			SynonymConceptMap.getInstance().setAnalyzer(ca);
			Map<String, String> map = updateTables.getAffectedSyns();
			for (String syn : map.keySet())
			{
				String con_id = map.get(syn);
				SynonymConceptMap.getInstance().addSynonym(syn, con_id);
			}
		}
	
	}
		
	/**
	 * update synonyms dynamically
	 * @param updates
	 */
	private void updateSynonyms(List<Update> updates)
	{	
		for (Update u : updates)
		{
			// Updates are dispatched on their type string, and the cast expects synonym-type
			// records to be UpdateSyn and spelling-type records to be UpdateSpell.
			if (Update.TYPE_SYNONYM.equals(u.getType()))
			{
				UpdateSyn usyn = (UpdateSyn)u;				
				if (Update.ACT_ADD.equals(u.getAct()))
				{
					SynonymConceptMap.getInstance().addSynonym(usyn.getTerm(), usyn.getImuid());
				}
				else if (Update.ACT_DEL.equals(u.getAct()))
				{
					SynonymConceptMap.getInstance().removeSynonym(usyn.getTerm());
		
				}
			}
			else if (Update.TYPE_SPELLING.equals(u.getType()))
			{
				UpdateSpell ud = (UpdateSpell)u;
				if (Update.ACT_ADD.equals(u.getAct()))
				{
					SynonymConceptMap.getInstance().addSpellingCorrection(ud.getTerm(), ud.getCorrectTerm());
				}
				else if (Update.ACT_DEL.equals(u.getAct()))
				{
					SynonymConceptMap.getInstance().removeSpellingCorrection(ud.getTerm());
				}				
			}
		}
	}
	
	private void updateTermTypes(List<Update> updates) 
	{
		for (Update u : updates)
		{
			try
			{
				// The cast happens before the type check. Any exception, including a
				// ClassCastException, is caught per update, so the loop continues with the next
				// record.
				UpdateTermtype ud = (UpdateTermtype)u;
				if (Update.TYPE_TERMTYPE.equals(u.getType()))
				{
					if (Update.ACT_ADD.equals(u.getAct()))
					{
						TermTypeMap.get().addOriginalTermType(ud.getTerm(), ud.getTermtype());
					}
					else if (Update.ACT_DEL.equals(u.getAct()))
					{
						TermTypeMap.get().removeOriginalTermType(ud.getTerm(), ud.getTermtype());
					}
				}
			}			
			catch(Exception e)
			{
				LOGGER.error(e,e);
			}
		}		
	}
	
	/**
	 * Force update all records in update tables (one time only);
	 * Only do this when the dynamic update manager starts up
	 */
	private void forceUpdate()
	{	
		// 1. manage different update types here: synonym, spelling

		// 1.1 synonyms
		List<Update> slist = updateTables.getSynonymUpdates(false);		
		// Passes false instead of true to the same fetchers the timer uses. Otherwise it applies
		// updates exactly as applyNewUpdates does.
		this.updateSynonyms(slist);

		// 2. TermType
		List<Update> ttlist = updateTables.getTermTypeUpdates(false); 
		this.updateTermTypes(ttlist);

		// 3. analyzer - stopwords, stemming corrections
		List<Update> alist = updateTables.getAnalyzerUpdates(false);
		this.updateAnalyzerAndTaxonomy(alist);

	}
}
