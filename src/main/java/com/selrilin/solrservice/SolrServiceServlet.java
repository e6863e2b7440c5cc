/*
 * Maps the query parameter q to health concepts through the query engine and writes the result as
 * JSON. On a unique full match, the single concept is enriched with relations. If it carries one
 * of the listed local STY codes, it gets a disease-and-condition parent and that parent's ranked
 * children; otherwise it gets its children under relation 44. Other mappings list each concept
 * with only its id, name and group. The two static maps share their keys and are read together for
 * one STY code.
 */
package com.selrilin.solrservice;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.MappedHealthConcept;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.HealthConceptRelations;
import com.selrilin.solrqpe.beans.SSConcept;
import com.selrilin.solrqpe.beans.SSMapper;
import com.selrilin.solrqpe.beans.SSResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class SolrServiceServlet extends HttpServlet {

	private static final long	serialVersionUID					= 5673600055090359956L;
	// relation ids used to get the children of a parent concept, per local STY code
	public static final Map<String, Integer>	STYCODE_RELA_ID_MAP 				= new HashMap<String, Integer>((Map) ArrayUtils.toMap(new Object[][] {{"L060", 6}, 
																																							 {"L003", 5}, 
																																							 {"L071", 8},
																																							 {"L007", 4},
																																							 {"L002", 3}}));	
	// rank cutoff values for child relations, per local STY code
	public static final Map<String, Integer>	STYCODE_RANK_CUTOFF_MAP 		= new HashMap<String, Integer>((Map) ArrayUtils.toMap(new Object[][] {{"L060", 9}, 
																																							 {"L003", 7}, 
																																							 {"L071", 7},
																																							 {"L007", 7},
																																							 {"L002", 9}}));
	/**
	 * An empty or missing q fails before any lookup. If the mapper is null, the SSResult is
	 * serialized with no mapper or concept list set.
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
		final String q = req.getParameter("q");
		if (StringUtils.isEmpty(q)) {
			throw new ServletException("Mandatory parameter: q");
		}
		
		// first we transform the query string into concepts using QPE's concept mapper.
		final SSResult result = new SSResult();		
		final QueryService qpe = QueryEngine.getQueryService();
		final HealthConceptMapper mapper = qpe.getHealthConceptMapperForQuery(q);
		if (mapper != null) {
			final SSMapper resultMapper = new SSMapper();
			resultMapper.setUniqueFullMatch(mapper.isUniqueFullMatch());			
			result.setMapper(resultMapper);
			final List<SSConcept> resultConcepts = new ArrayList<SSConcept>();
			final List<MappedHealthConcept> concepts = mapper.getMappedHealthConcepts();
			if (mapper.isUniqueFullMatch()) {
				// Under a unique full match only the first mapped concept is used.
				final MappedHealthConcept concept = concepts.get(0);
				final SSConcept resultConcept = new SSConcept();
				resultConcept.setImuid(concept.getImuid());
				resultConcept.setCfn(concept.getCFN());
				resultConcept.setStygrp(concept.getClassName());
				final String localConceptSty = getValidLocalConceptSty(concept);
				if (localConceptSty != null) {
					// if it's a local concept we get its related concepts and take the
					// disease-and-condition one as its parent.
					resultConcept.setLocalConcept(true);
					final HealthConcept hc = qpe.getHealthConcept(concept.getImuid());
					final HealthConceptRelations rels = hc.getRelations();					
					// Every related concept under relation id 1014 that is a disease and condition
					// is set as the parent, so if several qualify, the last one in list order is
					// kept.
					final List<HealthConcept> parents = rels.getRelationConcepts(1014);
					for (HealthConcept parent : parents) {
						if (parent.isDiseaseAndCondition()) {
							resultConcept.setParent(parent.getImuid());
						}							
					}
					// Children are looked up only when a parent was found. Both maps are keyed by
					// the same STY code: for example, L060 gives relation 6 with cutoff 9, and
					// L003 gives relation 5 with cutoff 7.
					if (StringUtils.isNotEmpty(resultConcept.getParent())) {
						// get the parent's children
						final HealthConcept phc = qpe.getHealthConcept(resultConcept.getParent());
						final HealthConceptRelations prels = phc.getRelations();
						final List<HealthConcept> children = prels.getRelationConcepts(STYCODE_RELA_ID_MAP.get(localConceptSty), STYCODE_RANK_CUTOFF_MAP.get(localConceptSty));
						for (HealthConcept child : children) {
							resultConcept.getChildren().add(child.getImuid());							
						}
					}
					
					resultConcepts.add(resultConcept);					
				} else {					
					// no local STY, look for global children.
					final HealthConcept hc = qpe.getHealthConcept(concept.getImuid());					
					final HealthConceptRelations rels = hc.getRelations();
					final List<HealthConcept> globalChildren = rels.getRelationConcepts(44);
					// if we have global children the concept is marked as a global concept
					// and its children are returned.
					if (globalChildren.size() > 0) {
						resultConcept.setGlobalConcept(true);
						for (HealthConcept globalChild : globalChildren) {
							resultConcept.getChildren().add(globalChild.getImuid());
						}						
					}
					resultConcepts.add(resultConcept);
				}
			} else {
				// Without a unique full match, no relations are fetched and neither the local nor
				// the global flag is set.
				for (MappedHealthConcept concept : concepts) {
					final SSConcept resultConcept = new SSConcept();
					resultConcept.setImuid(concept.getImuid());
					resultConcept.setCfn(concept.getCFN());
					resultConcept.setStygrp(concept.getClassName());
					resultConcepts.add(resultConcept);
				}
			}
			result.setConcepts(resultConcepts);
		}
				
		final PrintWriter responseWriter = rsp.getWriter();
		final ObjectMapper jsonMapper = new ObjectMapper();
		// Jackson writes the SSResult bean straight into the response writer.
		jsonMapper.writeValue(responseWriter, result);
	}
	
	/**
	 * POST requests are handled exactly like GET, so q may come from either the query string or
	 * form data.
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
		doGet(req, rsp);
	}
	
	/**
	 * Returns the first key of STYCODE_RELA_ID_MAP that the concept has, or null if it has none.
	 * The keys come in HashMap iteration order, not in the listed order, so for a concept with
	 * several of these codes the choice follows hash order.
	 */
	private String getValidLocalConceptSty(MappedHealthConcept concept) {
		final Set<String> validLocalStys = STYCODE_RELA_ID_MAP.keySet();
		for (String validLocalSty : validLocalStys) {
			if (concept.hasStyCode(validLocalSty)) {
				return validLocalSty;
			}
		}
		return null;
	}

}
