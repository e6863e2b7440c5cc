/*
 * Maps each line of a claim to health concepts through the shared query service, keeping one
 * mapper per input line in input order, including blank or failing lines. Lines that map also get
 * a DrMapper attached from the same service.
 */
package com.selrilin.query.app;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryServiceImpl;
import com.selrilin.query.mapping.dr.DrMapper;
import com.selrilin.util.Config;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ClaimAnalysis {
  private static final Logger LOGGER = Logger.getLogger(ClaimAnalysis.class);

  public ClaimAnalysis() {
    // Requests the "qe" configuration whenever an instance is built.
    Config.getConfig("qe");
  }

  public List<HealthConceptMapper> analyzeClaim(List<String> lines) {
    List<HealthConceptMapper> mappers = new LinkedList<HealthConceptMapper>();
    // The cast gives access to getDrConceptMapperForQuery. It sits outside the per-line try, so a
    // service of another type fails the whole call.
    QueryServiceImpl qe = (QueryServiceImpl) QueryEngine.getQueryService();
    for (String line : lines) {
      HealthConceptMapper mapper = new HealthConceptMapper(line);
      try {
        // Blank lines, and lines whose lookup returns null or throws, keep the placeholder mapper
        // built from the raw line. Exceptions are only logged as warnings, so later lines are
        // still processed.
        if (!line.trim().equals("")) {
          HealthConceptMapper found = qe.getHealthConceptMapperForQuery(line);
          if (found != null) {
            mapper = found;
            DrMapper drm = qe.getDrConceptMapperForQuery(line, false);
            mapper.setDrMapper(drm);
          }
        }
      } catch (Exception e) {
        LOGGER.warn(e);
      }

      mappers.add(mapper);
    }
    return mappers;
  }
  
}
