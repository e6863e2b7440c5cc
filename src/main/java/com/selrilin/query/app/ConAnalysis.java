/*
 * Runs queries from tab-separated files through the shared query service and writes tab-separated
 * mapping results. findConcepts and findConceptsKvalues stream line by line, writing rows as each
 * query is mapped. analyzeUniqueQueryConcepts first groups queries by normalized form through
 * findConceptsInUniqueQueries and the inner QueryNorm class, then writes the groups in descending
 * frequency. filterQueries drops query lines whose third field appears in a filter list. main runs
 * one of these by flag, and each method logs errors and counts instead of throwing.
 */
package com.selrilin.query.app;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.MappedHealthConcept;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.KValues;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Finds the concepts of queries read from files for external evaluation.
 */
public class ConAnalysis {

  private static final Logger LOGGER = Logger.getLogger(ConAnalysis.class);

  /**
   * Loops each record and finds matched concepts.
   * 
   * @param inputfile
   * @param outputfile
   */
  public void findConcepts(File inputfile, File outputfile) {
    // The counters track lines read, lines whose mapping threw, full, partial and no-match lines,
    // and concept rows written. They are logged with elapsed whole seconds at the end, even after
    // an I/O failure.
    long start = System.currentTimeMillis();
    int rec_count = 0;
    int fail_count = 0;
    int full_count = 0;
    int partial_count = 0;
    int no_count = 0;
    int con_count = 0;

    try {
      // A null output file defaults to the input's canonical path plus ".cons.txt".
      if (outputfile == null) {
        outputfile = new File(inputfile.getCanonicalPath() + ".cons.txt");
      }
      FileWriter writer = new FileWriter(outputfile);
      BufferedReader reader = new BufferedReader(new FileReader(inputfile));
      
      QueryService service = QueryEngine.getQueryService();
      String line;
      while ((line = reader.readLine()) != null) {
        rec_count++;
        // A progress message is logged every 100000 lines.
        if (rec_count % 100000 == 0) LOGGER.debug("record: " + rec_count);

        // This per-line try lets a failing lookup count toward fail_count, so the run continues
        // with the next line.
        try {
          String[] tokens = line.split("\\t");
          if (tokens.length > 0) {
            // Unlike the other methods here, the query is passed exactly as read, neither trimmed
            // nor lowercased.
            String query = tokens[0];
            HealthConceptMapper mapper = service.getHealthConceptMapperForQuery(query);
            // For a null mapper or no concepts, the original line is followed by six empty fields,
            // matching the six fields appended to each concept row.
            if (mapper == null || mapper.getMappedHealthConcepts().size() == 0) {
              writer.write(line + "\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "\n");
              no_count++;
              LOGGER.debug(rec_count + "\t" + line);
              
            } else {
              
              String match;
              // Any mapper that reaches here has concepts, so a mapping that is not full counts as
              // partial; there is no none case in this branch.
              if (mapper.isFullMatch()) {
                match = "full";
                full_count++;
              } else {
                match = "partial";
                partial_count++;
              }
              
              List<MappedHealthConcept> mhcs = mapper.getMappedHealthConcepts();
              for (MappedHealthConcept mhc : mhcs) {
                // One row is written per mapped concept, so a line with three concepts adds three
                // rows and three to con_count.
                writer.write(line + "\t" + mhc.getNormalizedQuery() + "\t" + match + "\t" + mhc.getImuid() + "\t" + mhc.getMedicalName() + "\t" + mhc.getSemanticTypeCodes() + "\t" + mhc + "\n");
                con_count++;
                LOGGER.debug(rec_count + "\t" + line + " -> " + mhc);
              }
            }
          }            
        } catch (Exception e) {
          fail_count++;
          LOGGER.error(e, e);
        }
      }      
    
      reader.close();
      writer.close();
      
    } catch (Exception e) {
      LOGGER.error(e, e);
    }
    
    long span = (System.currentTimeMillis() - start) / 1000L;
    LOGGER.info("record=" + rec_count + " fail=" + fail_count + " concepts=" + con_count + " fullmatch=" + full_count + " partialmatch=" + partial_count + " nomatch=" + no_count + " time(s)=" + span);
  }


  /**
   * Loops each recored and finds matched concepts and writes k-values to file
   * 
   * @param inputfile
   * @param outputfile
   */
  public void findConceptsKvalues(File inputfile, File outputfile) {
    // Unlike findConcepts, the query is the second field, and lines with fewer than two fields
    // produce no output row. Only the first mapped concept that the service resolves is written,
    // together with its getK1 and getK2 values.
    int rec_count = 0;
    int con_count = 0;
    int k_count = 0;

    try {
      if (outputfile == null) {
        outputfile = new File(inputfile.getCanonicalPath() + ".cons.txt");
      }
      FileWriter writer = new FileWriter(outputfile);
      BufferedReader reader = new BufferedReader(new FileReader(inputfile));
      
      QueryService service = QueryEngine.getQueryService();
      String line;
      while ((line = reader.readLine()) != null) {
        rec_count++;
        if (rec_count % 100000 == 0) LOGGER.debug("record: " + rec_count);

        String[] tokens = line.split("\\t");
        if (tokens.length > 1) {
          
          HealthConceptMapper mapper = service.getHealthConceptMapperForQuery(tokens[1]);
          List<MappedHealthConcept> mhcs = mapper.getMappedHealthConcepts();
          boolean found = false;
          for (MappedHealthConcept mhc : mhcs) {
            String imuid = mhc.getImuid();
            HealthConcept con = service.getHealthConcept(imuid);
            // A mapped concept the service cannot resolve is passed over, so the next mapped
            // concept is tried.
            if (con == null) continue;
            
            KValues kvs = con.getKValues();
            // Without KValues, the two value columns are written empty to keep the column count.
            // k_count counts only rows that carry values.
            if (kvs != null) {
              writer.write(line + "\t" + imuid + "|" + con.getName() + "\t" + kvs.getK1() + "\t" + kvs.getK2() + "\n");
              k_count++;
            } else {
              writer.write(line + "\t" + imuid + "|" + con.getName() + "\t" + "" + "\t" + "" + "\n");
            }
            con_count++;
            found = true;
            LOGGER.debug(line + " -> " + con);
            // The loop stops after the first resolved concept. For mapped ids A, B and C where A
            // does not resolve, only B is written.
            break;
          }
          // When nothing resolves, the line gets three empty fields, matching the three columns a
          // found row adds.
          if (!found) {
            writer.write(line + "\t" + "" + "\t" + "\t" + "" + "\n");
            LOGGER.debug(line);
          }
        }
      }      
    
      reader.close();
      writer.close();
      
    } catch (Exception e) {
      LOGGER.error(e, e);
    }
    
    LOGGER.info("record=" + rec_count + " concepts=" + con_count + " kvalues=" + k_count);
  }
  

  /**
   * Analyzes unique queries and provide information of normalized queries and concepts.
   * 
   * @param inputfile
   * @param outputfile
   */
  public void analyzeUniqueQueryConcepts(File inputfile, File outputfile) {
    // All grouping finishes in memory before writing, so the groups can be sorted. A read error
    // leaves only the groups built before it.
    Map<String, QueryNorm> norm_query_map = findConceptsInUniqueQueries(inputfile);
    
    int full_count = 0;
    int partial_count = 0;
    int no_count = 0;
    
    try {
      // A null output file defaults to the input's canonical path plus ".cons.txt".
      if (outputfile == null) {
        outputfile = new File(inputfile.getCanonicalPath() + ".cons" + ".txt");
      }
      FileWriter writer = new FileWriter(outputfile);
      
      List<QueryNorm> qn_list = new ArrayList<QueryNorm>(norm_query_map.values());
      // QueryNorm orders by frequency, highest first. Collections.sort is stable, so groups with
      // equal frequency keep the order the map's values came in.
      Collections.sort(qn_list);
      
      for (QueryNorm qn : qn_list) {
        String norm_query = qn.getNormQuery();
        Set<String> cons = qn.getConceptIds();
        Set<String> queries = qn.getQueries();

        // A group with concept ids is labeled full or partial by the flag of the query that
        // created it. A group without concepts is written as one "no" row.
        if (cons.size() > 0) {
          String match;
          if (qn.isFullMatch()) {
            match = "full";
            full_count++;
          } else {
            match = "partial";
            partial_count++;
          }
          
          for (String con_id : cons) {
            // Each id is looked up again to print its concept, and an id the service does not
            // resolve prints as null.
            HealthConcept con = QueryEngine.getQueryService().getHealthConcept(con_id);
            writer.write(norm_query + "\t" + qn.getFrequency() + "\t" + match + "\t" + con_id + "\t" + con + "\n");
          }
        
        } else {
          writer.write(norm_query + "\t" + qn.getFrequency() + "\t" + "no" + "\n");
          no_count++;
        }
        
      }
    
      writer.close();
    
    } catch (Exception e) {
      LOGGER.error(e, e);
    }
    LOGGER.info("norm-query=" + norm_query_map.size() + " full-match=" + full_count + " partial-match=" + partial_count + " no-match=" + no_count);
  }

  
  /**
   * Extracts concepts in unique queries.
   * 
   * @param file
   */
  private Map<String, QueryNorm> findConceptsInUniqueQueries(File file) {
    // Each normalized query maps to one group holding its distinct raw queries, summed frequency
    // and concept ids.
    Map<String, QueryNorm> norm_query_map = new HashMap(); // norm query -> [query, freq, conid]
    
    LOGGER.debug("mapping queries in " + file);
    try {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      QueryService service = QueryEngine.getQueryService();
      
      int rec_count = 0;
      int con_count = 0;
      String line;              
      while ((line = reader.readLine()) != null) {            
        rec_count++;
        if (rec_count % 100000 == 0) LOGGER.debug("record: " + rec_count + " norm=" + norm_query_map.size());
        
        String[] tokens = line.split("\\t");
        if (tokens.length > 0) {
          // Queries are trimmed and lowercased before mapping, and blank ones are skipped.
          String term = tokens[0].trim().toLowerCase();
          if (term.length() > 0) {            
            // Frequency defaults to 1 unless the second field parses as an int.
            int freq = 1;
            if (tokens.length > 1) {
              try {
                freq = Integer.parseInt(tokens[1].trim());
              } catch (Exception e) { }              
            }
            
            // find concepts
            HealthConceptMapper map = service.getHealthConceptMapperForQuery(term);
            String norm = map.getNormalizedQuery();
            // A repeated normalized form only adds frequency and the raw query, while its concepts
            // and match flag stay as first set. For example, two lines with frequencies 3 and 5
            // that normalize alike form one group with frequency 8.
            if (norm_query_map.containsKey(norm)) {
              norm_query_map.get(norm).addFrequency(freq);
              norm_query_map.get(norm).addQuery(term);
              
            } else {
              QueryNorm qn = new QueryNorm(norm);
              norm_query_map.put(norm, qn);
              qn.addQuery(term);
              qn.setFrequency(freq);
              qn.setFullMatch(map.isFullMatch());
              List<MappedHealthConcept> mhcs = map.getMappedHealthConcepts();
              for (MappedHealthConcept mhc : mhcs) {
                qn.addConceptId(mhc.getImuid());
              }
              // Only concepts from the first query of each group are counted.
              con_count += mhcs.size();
            }
          }
        }
      }

      reader.close();

      LOGGER.debug("query=" + rec_count + ", norm-query=" + norm_query_map.size() + ", concept=" + con_count);

    } catch (Exception e) {
      LOGGER.error("error in mapping; " + e, e);
    }           
    return norm_query_map;
  }

  
  public void filterQueries(String queryfile, String filterfile) {
    // Loads the trimmed, lowercased first field of each filter-file line into a set. Each query
    // line whose trimmed, lowercased third field is not in that set is copied to the output file.
    LOGGER.debug("filer queries in " + queryfile);

    try {
      Set<String> filter_sa_set = new HashSet<String>();
      BufferedReader filterreader = new BufferedReader(new FileReader(new File(filterfile)));
      String line;              
      while ((line = filterreader.readLine()) != null) {            
        String[] tokens = line.split("\\t");
        if (tokens.length > 0) {
          filter_sa_set.add(tokens[0].trim().toLowerCase());
          LOGGER.debug(line);
        }
      }
      filterreader.close();
      LOGGER.info("filter sa=" + filter_sa_set.size());

      // The output path is the query file name as given plus ".sel.txt", not its canonical path.
      File outfile = new File(queryfile + ".sel.txt");
      FileWriter writer = new FileWriter(outfile);
      BufferedReader queryreader = new BufferedReader(new FileReader(new File(queryfile)));
      int total_count = 0;
      int sel_count = 0;
      while ((line = queryreader.readLine()) != null) {            
        String[] tokens = line.split("\\t");
        // Lines with fewer than three fields are left out of both the output and total_count.
        if (tokens.length > 2) {
          String sa = tokens[2].trim().toLowerCase();
          // Filtered lines are reported on standard output, not in the log.
          if (filter_sa_set.contains(sa)) {
            System.out.println("filtered: " + line);
            
          } else {
            writer.write(line + "\n");
            sel_count++;
          }
          total_count++;
        }
      }
      queryreader.close();
      writer.close();

      LOGGER.debug("total query count=" + total_count + ", selectedt=" + sel_count);
    } catch (Exception e) {
      LOGGER.error("error in mapping; " + e, e);
    }           
    
  }
  
  
  /**
   * Groups raw queries that share one normalized form, with their summed frequency and with the
   * match flag and concept ids set from the first query. Its natural order is descending
   * frequency.
   */
  class QueryNorm implements Comparable {
    private String norm_query;
    private Set<String> queries = new HashSet<String>();
    private int frequency = 0;
    private boolean fullMatch;
    /**
     * A set, so concept ids added more than once are kept once.
     */
    private Set<String> conIds = new HashSet<String>();
    
    public QueryNorm(String norm_query) {
      this.norm_query = norm_query;
    }
    
    public String getNormQuery() {
      return norm_query;
    }
    
    public Set<String> getQueries() {
      return queries;
    }
    
    public void addQuery(String query) {
      queries.add(query);
    }

    public int getFrequency() {
      return frequency;
    }
    
    public void setFrequency(int f) {
      this.frequency = f;
    }

    public void addFrequency(int f) {
      this.frequency += f;
    }
    
    public void setFullMatch(boolean b) {
      fullMatch = b;
    }
    
    public boolean isFullMatch() {
      return fullMatch;
    }

    public void addConceptId(String id) {
      conIds.add(id);
    }
    
    public Set<String> getConceptIds() {
      return conIds;
    }
    
    @Override
    public int compareTo(Object o2) {
      // Returns -1 when this group is more frequent, so sorting puts high frequencies first. For
      // example, frequencies 3, 10 and 7 sort to 10, 7, 3, and equal frequencies compare as 0.
      int freq2 = ((QueryNorm)o2).getFrequency();

      if (this.frequency > freq2) {
        return -1;
        
      } else if (this.frequency == freq2) {
        return 0;
        
      } else {        
        return 1;
      }
    }
  }

  
  /**
   * Holds public fields only, with title and snippet starting as empty strings.
   */
  class Stipulation {
    public String table;
    public String content_id;
    public String url;
    public String title = "";
    public String snippet = "";
  }
  
  
  /**
   * main method for running the analyzes. the first argument selects the analysis, the second and
   * third are the input and output files.
   * 
   */
  public static void main(String[] args) {
    // The first argument selects one analysis, and the next two are passed as input and output. An
    // unrecognized flag runs nothing and still exits with status 0.
    String usage = "ConAnalysis (-c | -ck | -uq | -f) inputfile outputfile\n-c calls findConcepts\n-ck calls findConceptsKvalues()\n-uq calls analyzeUniqueQueryConcepts\n-f calls filterQueries().\nOne of these flags must be specified.";
    // With fewer than three arguments, the usage is printed and execution goes on. A missing
    // argument then raises an index exception, which the catch below handles by printing usage and
    // exiting with status 1.
    if (args.length < 3) {
      System.err.println(usage);
    }
    try {      
      // Fetches the shared service once before the selected analysis runs; the returned value is
      // not kept.
      QueryEngine.getQueryService();
      ConAnalysis sa = new ConAnalysis();
      if (args[0].equals("-ck")) {
        sa.findConceptsKvalues(new File(args[1]), new File(args[2]));
      
      } else if (args[0].equals("-c")) {
        sa.findConcepts(new File(args[1]), new File(args[2]));
      
      } else if (args[0].equals("-uq")) {
        sa.analyzeUniqueQueryConcepts(new File(args[1]), new File(args[2]));
        
      } else if (args[0].equals("-f")) {
        sa.filterQueries(args[1], args[2]);
      }
      // The process exits with status 0 after any analysis returns, including one that logged and
      // absorbed its own error.
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(usage);
      System.exit(1);
    }
  }
}
