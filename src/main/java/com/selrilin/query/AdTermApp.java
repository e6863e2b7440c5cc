/*
 * Command-line tool that reads text files and writes report files beside them, using the concept
 * taxonomy and the synonym map. The constructor loads the imuids of the all_stipulated table into
 * a static set, and filter and filterImuid consult it, so the term reports list only concepts in
 * that set. Term reports normalize each term, match it as a regular expression against every
 * synonym, and turn the matching synonyms' concept ids into taxonomy nodes. Choice-zone reports
 * group adjacent lines by zone and write each zone's collected concepts when the zone changes.
 * main calls KBManager.init before building the app.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.KBManager;
import com.selrilin.query.kb.SynonymConceptMap;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * map ad term to health concept(s) containing the term.
 */
public class AdTermApp {
	private static final Logger LOGGER = Logger
			.getLogger(AdTermApp.class);

	private JdbcTemplate jdbcTemplate;

	//list of all imuids in all_stipulated
	private static HashSet<String> stipuIdSet;


	/**
	 * Each construction rebuilds the shared static set, so every instance sees the latest load.
	 */
	public AdTermApp() {
	    loadStipulatedImuidSet();
	}

	  /**
	   * process all terms in the file, one line separated by TAB. 
	   * write the list of concepts containing the term to the file named "input".concepts.txt
	   * @param in file containing terms(one line separated by TABs) to process.
	   */
	public void findHealthConceptsContainingTerm(File in ) {
		try {
			System.out.println("process terms in " + in.getCanonicalPath());
			BufferedReader reader = new BufferedReader( new FileReader( in ));
			// The report goes beside the input as the canonical path plus .concepts.txt, replacing
			// any earlier report.
			File out = new File( in.getCanonicalPath() + ".concepts.txt");
			FileWriter writer = new FileWriter( out );
			writer.write( "#term\n#list of concept imuid and concept name\n");
			String line;
			while (( line = reader.readLine()) != null){
				line = line.trim();
				System.out.println(line + "\n" );
				if (line.length()==0)
					continue;
				// Runs of tabs split a line into terms, and each term gets its own TERM block; for
				// example "heart\tlung" gives two blocks. Concepts outside the stipulated set are
				// left out, so a block may be empty.
				String[] terms = line.split("\\t+");
				for( String term : terms ){
					writer.write( "\nTERM: " + term + "\n");
					List<CTNode> nodes = findMedicalConceptsContainingTerm( term );
					//write id and name of the filtered concepts
					for( CTNode n : nodes){
						if ( n!= null && filter( n )){
							writer.write( n.getConceptID() + "\t" + n.getConceptName() + "\n");
						}
					}
				}
			}
			reader.close();
			writer.close();
			System.out.println("wrote results to " + out.getCanonicalPath());
		}
		catch( Exception e ){
			// Any failure, from opening the input to writing, is logged, and the method returns
			// normally.
			LOGGER.error("fail to analyze terms " , e );
		}
	}
	
	//filter in health concepts only when they have stipulations applied to them
	public boolean filter( CTNode concept ){
	    // A null node or an id absent from the set is rejected. If the load failed, the set is
	    // empty or partly filled, and concepts missing from it are rejected too.
	    if ( concept != null && stipuIdSet.contains(concept.getConceptID()))
	        return true;
	    else
	        return false;
	}
	
    public boolean filterImuid( String imuid ){
        // This is an exact string match: the id must equal a stored imuid, with no trimming or
        // case folding.
        return stipuIdSet.contains( imuid );
	    
	}
	  /**
	   * copy the file, keeping blank and comment lines and only those lines whose first field is a stipulated imuid.
	   * write the result to the file named "input".filtered
	   * @param in file containing lines starting with an imuid.
	   */
	public void filterImuidFile(File in ) {
		try {
			System.out.println("process terms in " + in.getCanonicalPath());
			BufferedReader reader = new BufferedReader( new FileReader( in ));
			// Output goes to the canonical path plus .filtered. Lines are written trimmed, and
			// blank and '#' lines are included.
			File out = new File( in.getCanonicalPath() + ".filtered");
			FileWriter writer = new FileWriter( out );
			
			String line;
			while (( line = reader.readLine()) != null){
				line = line.trim();
				if (line.length()==0 || line.startsWith("#")){
				    writer.write(line+"\n");
					continue;
				}
				
				// Any run of whitespace splits the fields, and only the first field is tested, so
				// "X12 rest of line" is kept when X12 is a stipulated imuid.
				String[] terms = line.split("[\\t\\s]+");
				
                if ( filterImuid( terms[0] )){
                    writer.write( line + "\n");
                }
			}
			reader.close();
			writer.close();
			System.out.println("wrote results to " + out.getCanonicalPath());
		}
		catch( Exception e ){
			LOGGER.error("fail to filter imuids " , e );
		}
	}	
	
	/**
	 * process each line which is separated by TABs.
	 * for each line, only find one list of matching concepts.
	 * @param in
	 */
	public void findHealthConceptsContainingTermByGroup(File in ) {
		try {
			System.out.println("process terms in " + in.getCanonicalPath());
			BufferedReader reader = new BufferedReader( new FileReader( in ));
			File out = new File( in.getCanonicalPath() + ".concepts-by-grp.txt");
			FileWriter writer = new FileWriter( out );
			writer.write( "#terms\n#list of concept imuid and concept name\n");
			String line;
			while (( line = reader.readLine()) != null){
				line = line.trim();
				System.out.println(line + "\n" );
				if (line.length()==0)
					continue;

				// The whole trimmed line is the header, and the concepts of all its terms are
				// listed together. A concept found through two terms or two synonyms appears
				// twice.
				writer.write( "\nTERMS:" + line + "\n");
				String[] terms = line.split("\\t+");
				List<CTNode> nodes = findMedicalConceptsContainingTerm( terms );
				//write id and name of the filtered concepts
				for( CTNode n : nodes){
					if ( n!= null && filter( n )){
						writer.write( n.getConceptID() + "\t" + n.getConceptName() + "\n");
					}
				}
				
			}
			reader.close();
			writer.close();
			System.out.println("wrote results to " + out.getCanonicalPath());
		}
		catch( Exception e ){
			LOGGER.error("fail to analyze terms " , e );
		}
	}
	

    private void loadStipulatedImuidSet() {
        // The set is replaced before loading, so a failed query leaves it empty or partly filled
        // rather than holding an older load.
        stipuIdSet = new HashSet<String>();
        System.out.println("loading concepts with stipulation from DB... ");
        String sql_query = "select distinct imuid as imuid from all_stipulated";
        // The "qe" config names, under database_cf, a second config whose settings are passed to
        // Utils.getDB.
        Config config = Config.getConfig("qe");
        String dbcf = config.getValue("database_cf");
        Config db_config = Config.getConfig(dbcf);
        Connection dbConn = Utils.getDB(db_config);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = dbConn.prepareStatement(sql_query);
            rs = ps.executeQuery();
            while (rs.next()) {
                String id = rs.getString(1);
                stipuIdSet.add(id);
            }
            // The query selects distinct imuids, so this count equals the number of rows read.
            System.out.println("count: " + stipuIdSet.size());
            rs.close();
        } catch (Exception e) {
            LOGGER.error("error in loading stipulated concept in database: " + e, e);
        } finally {
            JDBCUtil.close(dbConn);
            JDBCUtil.close(ps);
            rs = null;
        }
    }	
   
    
    //provide all children concepts of choice zones
    public void createChoiceZoneChildrenReport( File in ){
        try {
            System.out.println("process choice zones in " + in.getCanonicalPath());
            BufferedReader reader = new BufferedReader( new FileReader( in ));
            File out = new File( in.getCanonicalPath() + ".child");
            FileWriter writer = new FileWriter( out );
            writer.write( "#choice-zone\tIMUID\tCFN\n");
            String line;
            // Starting with an empty old zone makes the first data line count as a zone change,
            // which flushes the still-empty set.
            String old_zone = "";
            Set<String> zone_set = new HashSet<String>();
            while (( line = reader.readLine()) != null){
                line = line.trim();
                if (line.length()==0 || line.startsWith("#"))
                    continue;
                String[] terms = line.split("\\t+");
                // Lines with fewer than three tab-separated fields are ignored, and only the first
                // two fields are used.
                if ( terms.length>=3){
                    String zone = terms[0];
                    String start_imuid = terms[1];
                    // Grouping relies on the lines of one zone being adjacent: a zone that comes
                    // back later is flushed again as a new group. The set is a HashSet, so the
                    // output order within a zone, the input line included, is not fixed. Duplicate
                    // descendants reached from several start imuids collapse to one line.
                    if ( !zone.equals( old_zone)){
                        for( String s : zone_set ){
                            writer.write( s+ "\n");
                        }
                        //zone changed, start new output
                        old_zone = zone;
                        zone_set = new HashSet<String>();
                        zone_set.add( line );
                    }
                    // An unknown imuid gives no node, and the line is logged and skipped.
                    CTNode node = ConceptTaxon.getInstance().getConceptNode(start_imuid);
                    if ( node == null ){
                        LOGGER.warn("unknown imuid " + start_imuid + " in line: " + line);
                        continue;
                    }
                    // Every descendant of the start node becomes one tab-separated line of zone,
                    // imuid and name.
                    Map<String, CTNode> descs = node.getAllDescendents();
                    Set<String> ids = descs.keySet();
                    for( String id : ids ){
                        CTNode n = descs.get( id );
                        zone_set.add( zone + "\t" + n.getConceptID() + "\t" + n.getConceptName());
                    }
                    System.out.println(line + "\t" + descs.size() );
                }
                
            }
            //write last zone's children
            for( String s : zone_set ){
                writer.write( s+ "\n");
            }

            reader.close();
            writer.close();
            System.out.println("wrote results to " + out.getCanonicalPath());
        }
        catch( Exception e ){
            LOGGER.error("fail to analyze terms " , e );
        }
    }
    
    //provide all relations and dx and tx of choice zones
    public void createChoiceZoneRelDxTxReport( File in ){
        try {
            System.out.println("process choice zones in " + in.getCanonicalPath());
            BufferedReader reader = new BufferedReader( new FileReader( in ));
            File out = new File( in.getCanonicalPath() + ".reldxtx");
            FileWriter writer = new FileWriter( out );
            writer.write( "#choice-zone\tIMUID\tCFN\n");
            String line;
            String old_zone = "";
            Set<String> zone_set = new HashSet<String>();
            while (( line = reader.readLine()) != null){
                line = line.trim();
                if (line.length()==0 || line.startsWith("#"))
                    continue;
                String[] terms = line.split("\\t+");
                if ( terms.length>=3){
                    String zone = terms[0];
                    String start_imuid = terms[1];
                    if ( !zone.equals( old_zone)){
                        for( String s : zone_set ){
                            writer.write( s+ "\n");
                        }
                        //zone changed, start new output
                        old_zone = zone;
                        zone_set = new HashSet<String>();
                        zone_set.add( line );
                    }
                    // Unknown start imuids are logged and skipped, as in the children report.
                    CTNode node = ConceptTaxon.getInstance().getConceptNode(start_imuid);
                    if ( node == null ){
                        LOGGER.warn("unknown imuid " + start_imuid + " in line: " + line);
                        continue;
                    }
                    List<CTNode> list = new ArrayList<CTNode>();
                    
                    // Relations with ids 2, 4 and 5 are gathered. Any lookup may return null, and
                    // a null result is skipped.
                    List<CTNode> rels = node.getRelations( 2);
                    if ( rels!=null)
                        list.addAll( rels );
                    
                    List<CTNode> dxs = node.getRelations( 4);
                    if ( dxs != null )
                        list.addAll( dxs );
                    
                    List<CTNode> txs = node.getRelations( 5);
                    if ( txs != null )
                        list.addAll( txs );
                    
                    for( CTNode n : list ){
                        // Related concepts reached from several start imuids of one zone collapse
                        // to one line through the set.
                        zone_set.add( zone + "\t" + n.getConceptID() + "\t" + n.getConceptName());
                    }
                    System.out.println(line + "\t" + list.size() );
                }
                
            }
            //write last zone's related concepts
            for( String s : zone_set ){
                writer.write( s + "\n");
            }

            reader.close();
            writer.close();
            System.out.println("wrote results to " + out.getCanonicalPath());
        }
        catch( Exception e ){
            LOGGER.error("fail to analyze terms " , e );
        }
    }    
      
	/**
	 * find medical concepts that contain the term as concept term
	 * @param term
	 * @return list of nodes
	 */
	public List<CTNode> findMedicalConceptsContainingTerm( String term ){
		List<CTNode> l = new ArrayList<CTNode>();
		CTNode nod = null;
		List<String> idlist = getConceptsContainingTerm( term );
		if( idlist != null){
			//idlist could be empty
			for( String id: idlist ){
				// Ids with no node in the taxonomy are dropped, so the result can be shorter than
				// the id list.
				nod = ConceptTaxon.getInstance().getConceptNode( id );
				if ( nod != null)
					l.add( nod );
			}
		}
		return l;
	}
	
	/**
	 * need to improve to exclude the single word concepts for multiple-word strings
	 * @param terms
	 * @return list of nodes
	 */
	public List<CTNode> findMedicalConceptsContainingTerm( String[] terms ){
		List<CTNode> l = new ArrayList<CTNode>();
		CTNode nod = null;
		List<String> idlist = getConceptsContainingTerm( terms );
		for( String id: idlist ){
			nod = ConceptTaxon.getInstance().getConceptNode( id );
			if ( nod != null)
				l.add( nod );
		}
		return l;
	}
	
	/**
	 * find concept ids whose synonyms contain the normalized term.
	 * @param term
	 * @return list of concept ids
	 */
	public List<String> getConceptsContainingTerm( String term ){
		List<String> cons = new ArrayList<String>();
		try {
			// The term is normalized by the synonym map's analyzer before matching.
			String norm_term = SynonymConceptMap.getInstance().getAnalyzer().normalizeString(term, true);
			// The normalized term is compiled as a regular expression, so characters such as '('
			// or '+' act as pattern syntax. A term that does not compile throws; the error is
			// logged and an empty list is returned.
			Pattern p = Pattern.compile( norm_term );
			List<String> set = 	SynonymConceptMap.getInstance().getSynonyms();	
			for( String syn : set){
				Matcher m = p.matcher( syn );
				// find() matches anywhere in the synonym, so "arthr" matches "rheumatoid
				// arthritis". Every synonym is scanned for each term.
				if ( m.find()){
					//if synonym contains norm_term
					//get its concepts, and add to the result
					cons.addAll( SynonymConceptMap.getInstance().getConceptsForNormalizedSynonym(syn));
				}
			}
		

		} catch (Exception e) {
			LOGGER.error(e			+ "; error in looking up map for " + term, e);
		}
		return cons;
	}
	
	/**
	 * Each term is looked up separately and the lists are appended, so the same concept id can
	 * repeat.
	 */
	public List<String> getConceptsContainingTerm( String[] terms ){
		List<String> cons = new ArrayList<String>();
		for( String term: terms ){
			cons.addAll( getConceptsContainingTerm( term ));
		}
		return cons;
	}
	
	public static void main(String[] args) {
	    KBManager.init();
	    AdTermApp app = new AdTermApp();
	    // At least two arguments are needed, a flag and a file. With fewer arguments, or an
	    // unknown flag, nothing is processed, although the stipulation set has already been
	    // loaded.
	    if ( args.length > 1 ){
	        if ( args[0].equals("-adterm")){
	            String f = args[1];
	            app.findHealthConceptsContainingTerm( new File( f ));
	        }
	        else if ( args[0].equals("-filter")){
	            String f = args[1];
	            app.filterImuidFile( new File( f ));
	        }
	        else if ( args[0].equals("-choice")){
	            String f = args[1];
	            app.createChoiceZoneChildrenReport( new File( f ));
	        }
	    }
	    
	}

	
}
