/*
 * Classifies each query in a tab-separated file by the kinds of health concepts the query service
 * maps it to. It writes one annotated line per query and logs how many queries hit each kind.
 * analyzeQuerytFile resolves the output path and hands off to analyzeConcepts, which does the
 * reading, mapping, writing and counting in one pass.
 */
package com.selrilin.query.app;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.MappedHealthConcept;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class StyAnalysis
{
  private static final Logger LOGGER = Logger.getLogger(StyAnalysis.class);
  
  /**
   * Output goes beside the input, at its canonical path plus ".sty.txt". A missing input file
   * produces nothing and logs nothing.
   */
  public void analyzeQuerytFile(String file)
  {
    try
    {
      File infile = new File(file);
      if(infile.exists())
      {
        File sty_outfile = new File(infile.getCanonicalPath()+".sty.txt");
        analyzeConcepts(infile, sty_outfile);
      }
    }
    catch(Exception e)
    {
      LOGGER.error(e,e);
    }
  }
  
  private void analyzeConcepts(File infile, File outfile)
  {
    try
    {
      LOGGER.debug("mapping queries in "+infile.getCanonicalPath());
      BufferedReader reader = new BufferedReader(new FileReader(infile));
      FileWriter writer = new FileWriter(outfile);
      
      QueryService service = QueryEngine.getQueryService();
      
      int rec_count = 0;
      int con_count = 0;
      
      int total_dnc=0;
      int total_drug=0;
      int total_symp=0;
      int total_doc=0;
      int total_tx=0;
      int total_dx=0;
      
      int total_other=0;
      
      String line;
      
      while((line=reader.readLine())!=null)
      {
        rec_count++;
        
        if(rec_count%10000==0) 
        {
          System.out.println(rec_count);
        }
        
        String[] tokens = line.split("\\t");
        if(tokens.length>1)
        {
          // In this input the frequency is the first column and the term the second. A non-numeric
          // frequency defaults to 1, and lines with fewer than two columns are skipped but still
          // counted in rec_count.
          int freq = 1;
          try{freq=Integer.parseInt(tokens[0].trim());} catch(Exception e){}
          String term = tokens[1].trim().toLowerCase();
          
          HealthConceptMapper map = service.getHealthConceptMapperForQuery(term);
          
          // The result is "full" when the mapper reports a full match, "partial" when it has any
          // concept at all, and "none" otherwise.
          String match="none";
          if(map.isFullMatch()) match="full";
          else if(map.hasHealthConcept()) match="partial";
          
          List<MappedHealthConcept> mhcs = map.getMappedHealthConcepts();
          
          boolean disease=false;
          boolean drug=false;
          boolean symptom=false;
          boolean specialty=false;
          boolean tx=false;
          boolean dx=false;
          
          boolean other=false;
          
          StringBuffer stys = new StringBuffer();
          StringBuffer names = new StringBuffer();
          
          // Each concept gets exactly one label, from the first test that holds in this order, so
          // a concept that is both a disease and a medication counts only as DNC. The labels build
          // a string such as "|DNC|SYMP", with a leading bar.
          for(MappedHealthConcept mhc:mhcs)
          {
            if(mhc.isDiseaseAndCondition()) 
            {
              disease=true;
              stys.append("|DNC");
            }
            else if(mhc.isMedication()) 
            {
              drug=true;
              stys.append("|DRUG");
            }
            else if(mhc.isPhysicianSpecialty())  
            {
              specialty=true;
              stys.append("|DR");
            }
            else if(mhc.isSymptom())
            {
              symptom=true;
              stys.append("|SYMP");
            }
            else if(mhc.isDiagnosis())
            {
              dx=true;
              stys.append("|DX");
            }
            else if(mhc.isTreatmentProcedure())
            {
              tx=true;
              stys.append("|TX");
            }
            else 
            {
              other=true;
              stys.append("|OTHER:"+mhc.getClassName());
            }
            
            // Each concept adds "CFN|imuid" followed by a tab, so the names column ends with a
            // trailing tab whenever any concept exists.
            names.append(mhc.getCFN()+"|"+mhc.getImuid()+"\t");
            con_count++;
          }
          
          // The flags count queries, not concepts: a query with three disease concepts adds 1 to
          // total_dnc.
          total_dnc += disease?1:0;
          total_drug += drug?1:0;
          total_symp += symptom?1:0;
          total_doc += specialty?1:0;
          total_tx += tx?1:0;
          total_dx += dx?1:0;
          total_other +=other?1:0;
          
          writer.write(freq+"\t"+term+"\t"+match+"\t"+stys.toString()+"\t"+names.toString()+"\n");
        }
      }
      
      reader.close();
      writer.close();
            
      // Percentages divide by rec_count, which includes skipped lines. For example, 50 disease
      // queries among 200 lines read gives 25.0%.
      LOGGER.debug("query="+rec_count+" concept="+con_count+"\n"+
        "disease count="+total_dnc+"  "+total_dnc*100.0/rec_count+"%\n"+
        "drug count="+total_drug+"  "+total_drug*100.0/rec_count+"%\n"+
        "symptom count="+total_symp+"  "+total_symp*100.0/rec_count+"%\n"+
        "specialty count="+total_doc+"  "+total_doc*100.0/rec_count+"%\n"+
        "diagnosis count="+total_dx+"  "+total_dx*100.0/rec_count+"%\n"+
        "treatment count="+total_tx+"  "+total_tx*100.0/rec_count+"%\n"+
        "other count="+total_other+"  "+total_other*100.0/rec_count+"%\n"
            );
    }
    catch(Exception e)
    {
      LOGGER.error("error in mapping; "+e,e);
    }
  }
  
  public static void main(String[] args)
  {
    String usage = "BnrAnalysis -qf query_file";
    QueryEngine.getQueryService();
    
    StyAnalysis analysis = new StyAnalysis();
    
    try
    {
      // Each "-qf" consumes the next argument as a file path, so several files can be processed in
      // one run. A trailing "-qf" with no path throws, which is caught, and the usage text is
      // printed to standard error.
      for(int i=0;i<args.length;i++)
      {
        if(args[i].equals("-qf"))
        {
          analysis.analyzeQuerytFile(args[++i]);
        }
      }
    }
    catch(Exception e)
    {
      LOGGER.error(e,e);
      System.err.println(usage);
    }
  }
}
