/*
 * Maps search queries read from a tab-separated file to health concepts through the shared query
 * service, then writes the matches to files beside the input, optionally joined with content
 * records loaded from a set of database tables. findConcepts is the entry point for both analyses.
 * It builds one QuerySA per distinct lowercased query, and analyzeConcepts or analyzeStipulations
 * sort those by descending frequency and route each to a full, partial or no-match output.
 * loadStipulations fills a map from concept id to content records, each with a short snippet built
 * by toSnippet. filterQueries is a separate pass that drops query lines whose third column appears
 * in a filter file.
 */
package com.selrilin.query.app;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.MappedHealthConcept;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.textmining.SentenceSplitter;
import com.selrilin.util.db.DBConnectionManager;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

public class SAanalysis
{
  private static final Logger LOGGER = Logger.getLogger(SAanalysis.class);
  
  /**
   * Writes each query to file+".full.cons.txt" or file+".partial.cons.txt" in descending frequency
   * order, one line per mapped concept: query, frequency, match kind, concept id and name. Matched
   * lines are also echoed to standard output.
   */
  public void analyzeConcepts(String file)
  {
    Map<String,QuerySA> query_sa_map = findConcepts(file);
    int full_count=0;
    int partial_count=0;
    int no_count=0;
    
    try
    {
      File outfile_full = new File(file+".full.cons.txt");
      FileWriter writer_full = new FileWriter(outfile_full);
      
      File outfile_partial = new File(file+".partial.cons.txt");
      FileWriter writer_partial = new FileWriter(outfile_partial);
      
      // The map values are copied into a list so they can be sorted with QuerySA.compareTo, which
      // puts the most frequent queries first.
      List<QuerySA> sa_list = new ArrayList(query_sa_map.values());
      Collections.sort(sa_list);
      
      for(QuerySA qsa:sa_list)
      {
        String query = qsa.getQuery();
        Map<String,String> conmap = qsa.getConceptMap();
        
        if(conmap.size()>0)
        {
          String match = null;
          if(qsa.isFullMatch()) {match="full";full_count++;}
          else {match="partial";partial_count++;}
          
          for(String con_id:conmap.keySet())
          {
            String con_name = conmap.get(con_id);
            
            String line = query+"\t"+qsa.getFrequency()+"\t"+match+"\t"+con_id+"\t"+con_name;
            System.out.println(line);
            
            if(qsa.isFullMatch()) writer_full.write(line+"\n");
            else if(!qsa.isFullMatch()) writer_partial.write(line+"\n");
          }
        }
        else
        {
          // Queries that mapped to nothing still land in the partial file, with only query,
          // frequency and "no".
          writer_partial.write(query+"\t"+qsa.getFrequency()+"\tno\n");
          no_count++;
        }
      }
      
      writer_full.close();
      writer_partial.close();
    }
    catch(Exception e)
    {
      LOGGER.error(e,e);
    }
    
    // The query total is the number of distinct terms. Each processed query falls into exactly one
    // of the three counts, so those counts add up to that total unless an error stopped the loop
    // early.
    LOGGER.info("query="+query_sa_map.size()+" full-match="+full_count+" partial-match="+partial_count+" no-match="+no_count);
  }
  
  /**
   * Like analyzeConcepts, but only for queries whose index in the frequency-sorted list lies in
   * [start, end). Each mapped concept expands into one line per content record loaded for its id,
   * with table, content id, title, snippet and url appended. Concepts with no record get the
   * shorter five-column line, and unmatched queries go to a third file, file+".no.stips.txt".
   * Example: start 5500 and end 10500 over 7000 queries processes indices 5500 to 6999.
   */
  public void analyzeStipulations(String file, int start, int end)
  {
    Map<String,QuerySA> query_sa_map = findConcepts(file);
    Map<String,Set<Stipulation>> id_stip_map = loadStipulations();
    
    int full_count=0;
    int partial_count=0;
    int no_count=0;
    
    int con_count=0;
    int stip_count=0;
    
    try
    {
      File outfile_full = new File(file+".full.stips.txt");
      FileWriter writer_full = new FileWriter(outfile_full);
      
      File outfile_partial = new File(file+".partial.stips.txt");
      FileWriter writer_partial = new FileWriter(outfile_partial);
      
      File outfile_no = new File(file+".no.stips.txt");
      FileWriter writer_no = new FileWriter(outfile_no);
      
      List<QuerySA> sa_list = new ArrayList(query_sa_map.values());
      Collections.sort(sa_list);
      
      // The check against sa_list.size() stops the loop at the end of the list when end is larger
      // than it. A start at or beyond the size writes nothing.
      for(int i=start;((i<end)&&(i<sa_list.size()));i++)
      {
        QuerySA qsa = sa_list.get(i);
        String query = qsa.getQuery();
        Map<String,String> conmap = qsa.getConceptMap();
        
        if(conmap.size()>0)
        {
          String match = null;
          if(qsa.isFullMatch()) {match="full";full_count++;}
          else {match="partial";partial_count++;}
          
          for(String con_id:conmap.keySet())
          {
            con_count++;
            
            String con_name = conmap.get(con_id);
            
            if(id_stip_map.containsKey(con_id))
            {
              Set<Stipulation> contents = id_stip_map.get(con_id);
              for(Stipulation stip:contents)
              {
                stip_count++;
                
                String line = query+"\t"+qsa.getFrequency()+"\t"+match+"\t"+
                    con_id+"\t"+con_name+"\t"+stip.table+"\t"+stip.content_id+"\t"+
                    stip.title+"\t"+stip.snippet+"\t"+stip.url;
                
                if(qsa.isFullMatch()) writer_full.write(line+"\n");
                else writer_partial.write(line+"\n");
              }
            }
            else
            {
              String line = query+"\t"+qsa.getFrequency()+"\t"+match+"\t"+con_id+"\t"+con_name;
              if(qsa.isFullMatch()) writer_full.write(line+"\n");
              else writer_partial.write(line+"\n");
            }
          }
        }
        else
        {
          no_count++;
          String line = query+"\t"+qsa.getFrequency()+"\tno";
          writer_no.write(line+"\n");
        }
      }
      
      writer_full.close();
      writer_partial.close();
      writer_no.close();
    }
    catch(Exception e)
    {
      LOGGER.error(e,e);
    }
    
    // Here query counts every distinct term in the file, while full, partial and no count only the
    // processed range. concepts counts concept mappings in that range, and stips counts record
    // lines written.
    LOGGER.info("query="+query_sa_map.size()+" full="+full_count+" partial="+
        partial_count+" no="+no_count+" concepts="+con_count+" stips="+stip_count);
  }
  
  /**
   * Reads one query per line, with the term in the first tab column and an optional integer
   * frequency in the second. Terms are keyed by their trimmed, lowercased form, so case variants
   * merge. Each new term is mapped once through the query service, which stores its full-match
   * flag and the id-to-name map of its concepts. Any exception ends reading and returns the terms
   * collected so far; failing to open the file gives an empty map.
   */
  public Map<String,QuerySA> findConcepts(String file)
  {
    Map<String,QuerySA> query_map = new HashMap();
    
    LOGGER.debug("mapping queries in "+file);
    
    try
    {
      BufferedReader reader = new BufferedReader(new FileReader(new File(file)));
      
      QueryService service = QueryEngine.getQueryService();
      
      int rec_count = 0;
      int con_count = 0;
      
      String line;
      
      while((line=reader.readLine())!=null)
      {
        rec_count++;
        
        if(rec_count%100000==0) LOGGER.debug("record: "+rec_count);
        
        String[] tokens = line.split("\\t");
        if(tokens.length>0)
        {
          String term = tokens[0].trim().toLowerCase();
          
          if(term.length()>0)
          {
            // A missing or non-numeric second column leaves the frequency at 0.
            int freq = 0;
            if(tokens.length>1)
            try
            {
              freq = Integer.parseInt(tokens[1].trim());
            }
            catch(Exception e)
            {
            }
            
            // A term seen again is not mapped a second time. Its stored frequency rises by one,
            // whatever this line's second column holds.
            if(query_map.containsKey(term))
            {
              query_map.get(term).addFrequency(1);
              continue;
            }
            
            QuerySA sa = new QuerySA(term);
            sa.setFrequency(freq);
            query_map.put(term, sa);
            
            HealthConceptMapper map = service.getHealthConceptMapperForQuery(term);
            sa.setFullMatch(map.isFullMatch());
            
            List<MappedHealthConcept> mhcs = map.getMappedHealthConcepts();
            for(MappedHealthConcept mhc:mhcs)
            {
              // The map is keyed by concept id, so a concept returned twice for one term is kept
              // once, with the last name seen.
              sa.getConceptMap().put(mhc.getImuid(), mhc.getName());
            }
            
            // con_count adds the full list size, so it can exceed the number of concept-map
            // entries when ids repeat.
            con_count += mhcs.size();
          }
        }
      }
      
      reader.close();
      
      LOGGER.debug("record="+rec_count+", query="+query_map.size()+", concept="+con_count);
    }
    catch(Exception e)
    {
      LOGGER.error("error in mapping; "+e,e);
    }
    
    return query_map;
  }
  
  /**
   * Merges the nine listed tables into one map from concept id to content records. A table that
   * fails to load is logged and skipped, and the other tables still load.
   */
  public Map<String,Set<Stipulation>> loadStipulations()
  {
    Map<String,Set<Stipulation>> map = new HashMap<String,Set<Stipulation>>();
    loadStipulationTable("adam_stipulated",map);
    loadStipulationTable("ahfs_stipulated",map);
    loadStipulationTable("elsevier_stipulated",map);
    loadStipulationTable("gale_stipulated",map);
    loadStipulationTable("hgyt_stipulated",map);
    loadStipulationTable("hlc_stipulated",map);
    loadStipulationTable("multum_stipulated",map);
    loadStipulationTable("natstandard_stipulated",map);
    loadStipulationTable("staywell_stipulated",map);
    
    return map;
  }
  
  private void loadStipulationTable(String table_name, Map<String,Set<Stipulation>> map)
  {
    ResultSet rs = null;
    Connection conn = null;
    PreparedStatement ps = null;
    
    // The table name is concatenated into the SQL because JDBC bind parameters cannot stand for
    // table names. distinct removes repeated rows within one table, and the join keeps only
    // content ids present in external_content whose source_name differs from the one excluded
    // value.
    String sql = "select distinct st.imuid, st.content_id, ec.title, ec.content_url, ec.summary from  "+
        table_name+" st, external_content ec where st.content_id=ec.content_id and ec.source_name!='NBC'";
    
    LOGGER.info(sql);
    
    try
    {
      conn = DBConnectionManager.getConnection();
      ps = conn.prepareStatement(sql);
      rs = ps.executeQuery();
      
      int count=0;
      
      while (rs.next()) 
      {
        String imuid = rs.getString(1);
        
        Stipulation stip = new Stipulation();
        stip.table=table_name;
        stip.content_id=rs.getString(2);
        stip.title=StringEscapeUtils.unescapeHtml4(rs.getString(3));
        stip.url=rs.getString(4);
        
        String summary=rs.getString(5);
        // A null summary leaves the snippet as the empty string that Stipulation starts with.
        if(summary!=null) stip.snippet=toSnippet(summary,3);
        
        Set<Stipulation> set = map.get(imuid);
        if(set==null)
        {
          set = new HashSet<Stipulation>();
          map.put(imuid, set);
        }
        // Stipulation does not override equals or hashCode, so the set keeps every row object,
        // even ones with equal fields that come from different tables.
        set.add(stip);
        count++;
      }
      
      LOGGER.info("loaded stipulations: "+count);
    } 
    catch (Exception e) 
    {
      LOGGER.error("failed: "+sql+"; "+e,e);
    } 
    finally 
    {
      // These closes run in finally, so the result set, statement and connection are released
      // whether the query succeeds or fails.
      JDBCUtil.close(rs);
      JDBCUtil.close(ps);
      JDBCUtil.close(conn);
    }
  }
  
  /**
   * Runs of carriage returns or newlines, and then runs of any whitespace, are each replaced by
   * one space before sentence splitting.
   */
  private static Pattern LINE_BREAK_PATTERN = Pattern.compile("[\\r\\n]+");
  private static Pattern EMPTY_PATTERN = Pattern.compile("[\\t\\s]+");
  /**
   * Turns a summary into at most num sentences joined by two spaces, after unescaping HTML
   * entities. Example: with num 3 and a summary that splits into five sentences, the result is "s1
   * s2  s3"; a one-sentence summary returns just that sentence. An exception is logged as a
   * warning, and whatever was appended so far is returned, possibly empty.
   */
  private String toSnippet(String summary, int num)
  {
    StringBuffer snippet = new StringBuffer();
    
    try
    {
      Matcher matcher = LINE_BREAK_PATTERN.matcher(summary);
      if(matcher.find()) summary = matcher.replaceAll(" ");
      
      matcher = EMPTY_PATTERN.matcher(summary);
      if(matcher.find()) summary = matcher.replaceAll(" ");
      
      summary = StringEscapeUtils.unescapeHtml4(summary);
      
      SentenceSplitter splitter = new SentenceSplitter();
      List<String> sens = splitter.splitParagraphToSentences(summary);
      
      for(int i=0;i<sens.size()&&i<num;i++)
      {
        if(i==0) snippet.append(sens.get(i));
        else snippet.append("  "+sens.get(i));
      }
    }
    catch(Exception e)
    {
      LOGGER.warn(e,e);
    }
    
    return snippet.toString();
  }
  
  /**
   * Keeps each line of queryfile whose third tab column, trimmed and lowercased, is not among the
   * first columns of filterfile. Kept lines are written unchanged to queryfile+".sel.txt", and
   * removed lines are printed to standard output. Query lines with fewer than three columns are
   * neither written nor counted in the total.
   */
  public void filterQueries(String queryfile, String filterfile)
  {
    LOGGER.debug("filer queries in "+queryfile);
    
    try
    {
      Set<String> filter_sa_set = new HashSet<String>();
      BufferedReader filterreader = new BufferedReader(new FileReader(new File(filterfile)));
      String line;
      while((line=filterreader.readLine())!=null)
      {
        String[] tokens = line.split("\\t");
        if(tokens.length>0)
        {
          filter_sa_set.add(tokens[0].trim().toLowerCase());
          LOGGER.debug(line);
        }
      }
      filterreader.close();
      LOGGER.info("filter sa="+filter_sa_set.size());
      
      File outfile = new File(queryfile+".sel.txt");
      FileWriter writer = new FileWriter(outfile);
      
      BufferedReader queryreader = new BufferedReader(new FileReader(new File(queryfile)));
      int total_count=0;
      int sel_count=0;
      while((line=queryreader.readLine())!=null)
      {
        String[] tokens = line.split("\\t");
        if(tokens.length>2)
        {
          String sa = tokens[2].trim().toLowerCase();
          
          if(filter_sa_set.contains(sa))
          {
            System.out.println("filtered: "+line);
          }
          else
          {
            writer.write(line+"\n");
            sel_count++;
          }
          
          total_count++;
        }
      }
      queryreader.close();
      
      writer.close();
      
      LOGGER.debug("total query count="+total_count+", selectedt="+sel_count);
    }
    catch(Exception e)
    {
      LOGGER.error("error in mapping; "+e,e);
    }
  }
  
  /**
   * Holds one distinct query with its frequency, whether its mapping was a full match, and its
   * concepts keyed by id. The concept map is returned directly and filled in place by
   * findConcepts.
   */
  class QuerySA implements Comparable
  {
    private String query;
    private int frequency=0;
    private boolean fullMatch;
    private Map<String,String> conMap = new HashMap<String,String>();
    
    public QuerySA(String query)
    {
      this.query=query;
    }
    
    public String getQuery()
    {
      return query;
    }
    
    public int getFrequency()
    {
      return frequency;
    }
    
    public void setFrequency(int f)
    {
      frequency=f;
    }
    
    public void addFrequency(int f)
    {
      this.frequency+=f;
    }
    
    public void setFullMatch(boolean b)
    {
      fullMatch=b;
    }
    
    public boolean isFullMatch()
    {
      return fullMatch;
    }
    
    public Map<String,String> getConceptMap()
    {
      return conMap;
    }

    // descending by frequency
    public int compareTo(Object o2)
    {
      // Equal frequencies compare as 0, and Collections.sort is stable, so tied queries keep their
      // HashMap iteration order. An argument that is not a QuerySA throws ClassCastException.
      int freq2=((QuerySA)o2).getFrequency();
      if(frequency>freq2) return -1;
      if(frequency==freq2) return 0;
      return 1;
    }
  }
  
  /**
   * Plain holder for one content record from one table. title and snippet start as empty strings,
   * and the snippet stays empty when the summary is null.
   */
  class Stipulation
  {
    public String table;
    public String content_id;
    public String url;
    public String title="";
    public String snippet="";
  }
  
  public static void main(String[] args)
  {
    QueryEngine.getQueryService();
    
    SAanalysis sa = new SAanalysis();
    
    // With "-filter" and two paths, the filter pass runs. Any other arguments treat args[0] as a
    // query file and write stipulation output for sorted indices 5500 up to 10500.
    if(args.length>2&&args[0].equals("-filter"))
    {
      sa.filterQueries(args[1], args[2]);
    }
    else
    {
      sa.analyzeStipulations(args[0], 5500, 10500);
    }
  }
}
