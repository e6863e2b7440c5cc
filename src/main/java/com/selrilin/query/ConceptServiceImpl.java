package com.selrilin.query;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.HealthConceptRelations;
import com.selrilin.query.kb.LinkerConceptMap;
import com.selrilin.query.kb.LocationTaxon;
import com.selrilin.query.kb.NhTaxon;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.query.kb.TaxonHelper;
import com.selrilin.query.kb.TermManager;
import com.selrilin.query.kb.TermTypeMap;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * health concept service, intended to be exposed as RMI for local and remote access.
 * 
 */
public class ConceptServiceImpl implements ConceptService {
  private static final Logger LOGGER = Logger.getLogger(ConceptServiceImpl.class);

  /**
   * Loads the knowledge bases in this order. It is private and not called in the code shown;
   * failures are logged and do not stop the rest.
   */
  private void init() {
    try {
      TermTypeMap.init();
      ConceptTaxon.getInstance();
      SynonymConceptMap.getInstance();
      LinkerConceptMap.getInstance();
      TermManager.init();
      LocationTaxon.init();
      NhTaxon.getInstance();
    } catch (Exception e) {
      LOGGER.error("failed to init concept service: " + e, e);
    }
  }

  @Override
  /**
   * return concept with relations defined in HealthConceptRelations.
   * If the relations contain concept(s), then fetch only id and name of the nested concept.
   */
  public HealthConcept getHealthConcept(String imuid) throws RemoteException {
	//retrieve all relations
    HealthConcept hc = getHealthConceptFiltered(imuid, -1);
   return hc;
  }
  
  //retrieve the concept with its relations; term_excl_id is not used
  public HealthConcept getHealthConceptFiltered(String imuid, int term_excl_id ) {
	HealthConcept hc = null;
	// The true flag is passed through to ConceptTaxon as given.
	CTNode node = ConceptTaxon.getInstance().getConceptNode(imuid, true);
    if (node != null) {
    	hc = new HealthConcept( node );
    	hc.setRelations( new HealthConceptRelations( node, true ));
    }
    return hc;    
  }

/**
 * retrieve the lean connected drug concepts with names, imuids of the specified drug concept.
 */
  @Override
  public List<HealthConcept> getAllConnectedDrugConceptsForDrug( String imuid) {
	  List<HealthConcept> list = new ArrayList<HealthConcept>();
	  // Assumes a non-null map. Result order follows the map's iteration order.
	  Map<String, CTNode> drugmap = TaxonHelper.getAllConnectedDrugNodesForDrug(imuid);
	  for( CTNode node : drugmap.values()) {
		 list.add( new HealthConcept( node ));
	  }
	  return list;
  }
}
