/*
 * Reads either a list of concept ids or a list of tab-separated queries, resolves them to health
 * concepts through the shared query service, and writes each concept's broader, narrower and
 * related relations as tab-separated rows. For a query file, findConcepts first maps each query,
 * writes a per-query mapping file and collects the distinct concepts keyed by imuid. Those
 * concepts then go through writeConceptBnrFile the same way a concept list does. Output files sit
 * next to the input, named by appending a suffix to its canonical path. Errors are logged, not
 * thrown, so main moves on to its next argument.
 */
package com.selrilin.query.app;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.MappedHealthConcept;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.kb.CTRelation;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.HealthConceptRelation;
import com.selrilin.query.mapping.BNR;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Writes the broader, narrower and related concepts of concepts or queries read from files for
 * external evaluation.
 */
public class BnrAnalysis {

  private static final Logger LOGGER = Logger.getLogger(BnrAnalysis.class);

  
  /**
   * Resolves the ids in the given file and writes their relations to a sibling ".bnr.txt" file. A
   * missing input file is skipped silently, with nothing written or logged.
   */
  public void analyzeConceptFile(String file) {
    try {
      File infile = new File(file);
      if (infile.exists()) {
        List<HealthConcept> concepts = readConceptFile(infile);
        
        // The canonical path is absolute and resolved, so an input given as data/ids.txt writes to
        // the full path of that file followed by ".bnr.txt".
        File outfile = new File(infile.getCanonicalPath() + ".bnr.txt");
        writeConceptBnrFile(concepts, outfile);
      }
    } catch (Exception e) {
      LOGGER.error(e, e);
    }
  }
  

  /**
   * Runs both stages for a query file: mapping rows go to the path plus ".con.txt", then relation
   * rows for the distinct mapped concepts go to the path plus ".bnr.txt". A missing input file is
   * skipped without logging.
   */
  public void analyzeQuerytFile(String file) {
    try {
      File infile = new File(file);
      if (infile.exists()) {       
        File con_outfile = new File(infile.getCanonicalPath() + ".con.txt");
        Map<String, HealthConcept> concept_map = findConcepts(infile, con_outfile);
        
        File bnr_outfile = new File(infile.getCanonicalPath() + ".bnr.txt");
        // The map is keyed by imuid, so a concept reached from several queries has its relations
        // written only once.
        writeConceptBnrFile(concept_map.values(), bnr_outfile);
      }
    } catch (Exception e) {
      LOGGER.error(e, e);
    }
  }

  
  /**
   * reads a list of IMUID concepts.
   * 
   * @param file - list of imuid one per line
   * @return - list of health concepts
   */
  private List<HealthConcept> readConceptFile(File file) {
    List<HealthConcept> concepts = new ArrayList<HealthConcept>();
    try {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      QueryService service = QueryEngine.getQueryService();
      
      String line;              
      while ((line = reader.readLine()) != null) {            
        // Only the first tab-separated field is used as the id. Splitting a line never yields an
        // empty array, so a blank line still passes the length check.
        String[] tokens = line.split("\\t");
        if (tokens.length > 0) {
          String imuid = tokens[0].trim();
          HealthConcept hc = service.getHealthConcept(imuid);
          // Ids the service cannot resolve are kept as bare concepts built from the id alone, so
          // every input line still yields one entry, in file order.
          if (hc == null) {
            LOGGER.debug("invalid concept: " + line);
            hc = new HealthConcept(imuid);
          }
          concepts.add(hc);
        }
      }

      reader.close();
      LOGGER.debug("concepts=" + concepts.size());
    } catch (Exception e) {
      LOGGER.error("error in reading file; " + e, e);
    }
    // On a read error, the concepts collected before the failure are returned.
    return concepts;
  }
  

  /**
   * Writes nine tab-separated columns per relation: source imuid, source CFN, a [B], [N] or [R]
   * tag, target imuid, target CFN, the relation name looked up by relation id, rank, auto rank,
   * and the target's string form. A concept with no relations writes no rows.
   */
  private void writeConceptBnrFile(Collection<HealthConcept> concepts, File file) {    
    try {
      FileWriter writer = new FileWriter(file);
      
      for (HealthConcept con : concepts) {
        // A fresh BNR per concept keeps each concept's relation lists separate. Reading broader,
        // then narrower, then related fixes the row order within each concept.
        BNR bnr = new BNR("");
        bnr.setAuto(true); // only auto relations
        bnr.setHealthConcept(con);
        
        List<HealthConceptRelation> broaders = bnr.getBroaderConceptRelations();
        for (HealthConceptRelation bcr : broaders) {
          HealthConcept bc = bcr.getRelatedConcept();
          // A relation id absent from RELA_NAME_MAP is written as the text null, because string
          // concatenation renders a null value that way.
          writer.write(con.getImuid() + "\t" + con.getCFN() + "\t" 
          + "[B]" + "\t" + bc.getImuid() + "\t" + bc.getCFN() + "\t" 
          + CTRelation.RELA_NAME_MAP.get(bcr.getRelId()) + "\t" + bcr.getRank() + "\t"  
          + bcr.getRankAuto1() + "\t" + bc + "\n");
        }

        List<HealthConceptRelation> narrowers = bnr.getNarrowerConceptRelations();
        for (HealthConceptRelation ncr : narrowers) {
          HealthConcept nc = ncr.getRelatedConcept();
          writer.write(con.getImuid() + "\t" + con.getCFN() + "\t" 
          + "[N]" + "\t" + nc.getImuid() + "\t" + nc.getCFN() + "\t" 
          + CTRelation.RELA_NAME_MAP.get(ncr.getRelId()) + "\t" + ncr.getRank() + "\t"  
          + ncr.getRankAuto1() + "\t" + nc + "\n");
        }        
 
        List<HealthConceptRelation> related = bnr.getRelatedConceptRelations();
        for (HealthConceptRelation rcr : related) {
          HealthConcept rc = rcr.getRelatedConcept();
          writer.write(con.getImuid() + "\t" + con.getCFN() + "\t" 
          + "[R]" + "\t" + rc.getImuid() + "\t" + rc.getCFN() + "\t" 
          + CTRelation.RELA_NAME_MAP.get(rcr.getRelId()) + "\t" + rcr.getRank() + "\t"  
          + rcr.getRankAuto1() + "\t" + rc + "\n");
        }
        
      }
      writer.close();
    } catch (Exception e) {
      LOGGER.error(e, e);
    }
  }
  
  
  /**
   * finds concept for each query in file.
   * 
   * @param infile - input file of querys
   * @param outfile - output file of concept query mapping
   * @return - map of imuid to found concept
   */
  private Map<String, HealthConcept> findConcepts(File infile, File outfile) {
    
    // Values are MappedHealthConcept objects stored as HealthConcept. When two queries map to the
    // same imuid, the later put replaces the earlier entry.
    Map<String, HealthConcept> concept_map = new HashMap<String, HealthConcept>();
    try {
      LOGGER.debug("mapping queries in " + infile.getCanonicalPath());
      BufferedReader reader = new BufferedReader(new FileReader(infile));
      FileWriter writer = new FileWriter(outfile);
      QueryService service = QueryEngine.getQueryService();
      
      int rec_count = 0;
      String line;              
      while ((line = reader.readLine()) != null) {            
        // Every line is counted, including blank ones that are skipped below.
        rec_count++;
        
        String[] tokens = line.split("\\t");
        if (tokens.length > 0) {

          // The query is the first field, trimmed and lowercased, and blank queries write nothing.
          String term = tokens[0].trim().toLowerCase();
          if (term.length() > 0) {
            // Frequency defaults to 1 and takes the second field only if it parses as an int. For
            // example, "flu\t42" gives 42, while "flu\tn/a" keeps 1.
            int freq = 1;
            if (tokens.length > 1) {
              try {
                freq = Integer.parseInt(tokens[1].trim());
              } catch (Exception e) { }              
            }

            // find concepts
            HealthConceptMapper map = service.getHealthConceptMapperForQuery(term);
            String norm = map.getNormalizedQuery();
            // The match is full when the mapper reports a full match, partial when it has at least
            // some concept, and none otherwise.
            String match = "none";
            if (map.isFullMatch()) {
              match = "full";
            } else if (map.hasHealthConcept()) {
              match = "partial";
            }

            // write mapping results
            writer.write(term + "\t" + freq + "\t" + match + "\t" + 0 + "\t" + norm + "\n");
            // After the index-0 row holding the normalized query, each mapped concept gets its own
            // row numbered from 1. A query with two concepts therefore yields rows 0, 1 and 2.
            List<MappedHealthConcept> mhcs = map.getMappedHealthConcepts();
            int i = 1;
            for (MappedHealthConcept mhc : mhcs) {
              writer.write(term + "\t" + freq + "\t" + match + "\t" + i + "\t" + mhc + "\n");  
              i++;
              concept_map.put(mhc.getImuid(), mhc);
            }
          }
        }
      }

      reader.close();
      writer.close();

      LOGGER.debug("query=" + rec_count + " concept=" + concept_map.size());

    } catch (Exception e) {
      LOGGER.error("error in mapping; " + e, e);
    }           
    // After an error, the concepts mapped so far are still returned and passed on for relation
    // output.
    return concept_map;
  }
  
  
  /**
   * runs the command line engine.
   * 
   * @param args - command line parameters.
   */
  public static void main(String[] args)  {
    // Arguments are read as flag and value pairs and may repeat, each analysis running in turn.
    // For example, "-cf a.txt -qf b.txt" runs the concept analysis, then the query analysis.
    // Unrecognized arguments are stepped over.
    String usage = "BnrAnalysis -cf concept_file -qf query_file";

    // Fetches the shared service once before any file is handled; the returned value is not kept.
    QueryEngine.getQueryService();
    BnrAnalysis bnr_analysis = new BnrAnalysis();
    try {
      for (int i = 0; i < args.length; i++) {
        if (args[i].equals("-cf")) {
          bnr_analysis.analyzeConceptFile(args[++i]);
          
        } else if (args[i].equals("-qf")) {
          bnr_analysis.analyzeQuerytFile(args[++i]);
        }
      }
      
    } catch (Exception e) {
      LOGGER.error(e, e);
      // Usage is printed only if an exception escapes the loop, such as a trailing flag with no
      // file name after it.
      System.err.println(usage);
    }    
  }  
}
