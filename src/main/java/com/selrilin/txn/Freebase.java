/*
 * Builds taxonomy files from a data tree laid out as data/<domain>/<category>.csv under the
 * "fb_dir" directory. makeFbCategories writes one tab-separated line per CSV file, renaming or
 * excluding categories through the table that loadCategoryFixes reads, and tags labels already
 * seen in another domain. processInstanceData reads a class list, loads each class's term file
 * into the shared termConMap keyed by normalized term, logs later collisions to an ambiguity file,
 * and then writes every kept term with its class. termConMap is an instance field, so a second run
 * on the same object treats terms from the first run as collisions.
 */
package com.selrilin.txn;

import com.selrilin.query.kb.AnalyzerHelper;
import com.selrilin.query.kb.Concept;
import com.selrilin.query.kb.ConceptAnalyzer;
import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Freebase
{
    private static final Logger LOGGER = Logger.getLogger(Freebase.class);
    private static Pattern PTN_TAB = Pattern.compile("\\t");
    /**
     * Turns underscores into spaces to derive the readable category name from its label.
     */
    private static Pattern PTN__ = Pattern.compile("_");

    private File fbDir;
    private File fbDataDir;

    /**
     * Maps a normalized term to the Concept from the first class that supplied it; later classes
     * with the same normalized term only reach the ambiguity file.
     */
    private Map<String, Concept> termConMap = new HashMap<String, Concept>();
    private ConceptAnalyzer analyzer;

    public Freebase()
    {
        fbDir = new File(Config.getConfig("qe-txn").getValue("fb_dir"));
        fbDataDir = new File(fbDir, "data");

        analyzer = AnalyzerHelper.createQueryConceptAnalyzer();
    }

    public void makeFbCategories()
    {
        //1. read existing fixes
        //2. apply a fix to each category file label, or skip it if excluded
        try
        {
            Map<String, String> fix_map = loadCategoryFixes();

            File catlist_file = new File(fbDir, Config.getConfig("qe-txn").getValue("fb_cat_list"));
            FileWriter fw = new FileWriter(catlist_file);

            Map<String, String> cat_map = new HashMap<String, String>();
            File data_dir = new File(fbDir, "data");
            File[] dirs = data_dir.listFiles();
            for(File dir : dirs)
            {
                String domain = dir.getName().toLowerCase();
                File[] cat_files = dir.listFiles();
                for(File cat_file : cat_files)
                {
                    String file_name = cat_file.getName();
                    if(file_name.endsWith(".csv"))
                    {
                        // Strips the four-character ".csv" suffix and lowercases. Example: domain
                        // "film" with "Film_Genre.csv" gives label "film_genre" and key
                        // "film-film_genre". With no fix, the written line is
                        // "film\tfilm_genre\tfilm genre\tfilm/Film_Genre.csv".
                        String cat_label = file_name.substring(0, file_name.length()-4).toLowerCase();
                        String key = domain +"-" + cat_label;
                        if(fix_map.containsKey(key))
                            cat_label = fix_map.get(key);

                        // A fix value that trims to empty marks the category as excluded, so no
                        // line is written for it.
                        if(cat_label.length() == 0) //exclude
                            continue;

                        Matcher m = PTN__.matcher(cat_label);
                        String cat_name = m.replaceAll(" ");
                        String line = domain + "\t" + cat_label + "\t" + cat_name + "\t"+ domain + "/" + file_name;
                        // Duplicates are still written but tagged. cat_map keeps only the last
                        // domain per label, so the logged count is distinct labels, not lines
                        // written.
                        if(cat_map.containsKey(cat_label))
                        {
                            System.out.println("duplicate category: "+ domain+"\t"+cat_label);
                            line += "\tduplicate";
                        }

                        fw.write(line+"\n");
                        cat_map.put(cat_label, domain);
                    }
                }
            }
            fw.close();

            LOGGER.info("created freebase category=" + cat_map.size() + " " + catlist_file.getCanonicalPath());
        }
        catch(Exception e)
        {
            LOGGER.error(e, e);
        }
    }

    public Map<String, String> loadCategoryFixes()
    {
        Map<String, String> map = new HashMap<String, String>();

        try
        {
            File file = new File(fbDir, Config.getConfig("qe-txn").getValue("fb_cat_fix"));

            LOGGER.debug("loading category fix and exlcusion from " + file.getCanonicalPath());

            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while((line=reader.readLine()) != null)
            {
                // Pattern.split drops trailing empty strings, so a row whose third column is
                // completely empty yields two tokens and is ignored. An exclusion therefore needs
                // at least whitespace there, which trim reduces to empty.
                String[] tokens = PTN_TAB.split(line);

                if(tokens.length > 2)
                {
                    // The key is built like the one in makeFbCategories, from trimmed, lowercased
                    // domain and label joined by "-", so both sides match regardless of case.
                    String key = (tokens[0].trim() + "-" + tokens[1].trim()).toLowerCase();
                    //fix is a single term or blank if excluded
                    String fix = tokens[2].trim();
                    // For repeated keys, the first row in the file wins.
                    if(!map.containsKey(key))
                        map.put(key, fix);
                }
            }
            reader.close();

            LOGGER.info("category fix and exclusion: " + map.size());

        }
        catch(Exception e)
        {
            // If the file cannot be read, whatever was loaded so far is returned, possibly
            // nothing, and makeFbCategories then applies fewer or no fixes.
            LOGGER.error(e, e);
        }
        return map;
    }



    public void processInstanceData()
    {
        try
        {
            //write out duplicate terms/ambiguous terms
            File ambi_file = new File(fbDir, Config.getConfig("qe-txn").getValue("fb_ambi_file"));
            BufferedWriter ambi_writer = new BufferedWriter(new FileWriter(ambi_file));
            ambi_writer.write("#ambiguous terms \n");

            //get all terms of each listed class and associate them with the class name only
            File list_file = new File(fbDir, Config.getConfig("qe-txn").getValue("fb_cat_data_list"));

            // Each row names a class and a term file path relative to the data directory; rows
            // with fewer than two tab-separated columns are skipped.
            BufferedReader reader = new BufferedReader(new FileReader(list_file));
            String line;
            int clx_count = 0;
            while((line = reader.readLine()) != null)
            {
                String[] tokens = PTN_TAB.split(line);
                if(tokens.length > 1)
                {
                    String clx = tokens[0].trim();
                    File type_file = new File(fbDataDir, tokens[1].trim());

                    // Every class shares termConMap and the ambiguity writer, so the order of rows
                    // in the list file decides which class owns a term that several classes
                    // contain.
                    loadTermsForClass(clx, type_file, termConMap, ambi_writer);
                    clx_count++;
                }
            }
            reader.close();
            ambi_writer.close();

            LOGGER.info("classes="+clx_count +  " instances=" + termConMap.size());

            File txn_file = new File(fbDir, Config.getConfig("qe-txn").getValue("fb_txn_file"));
            // Written only after all classes are loaded, so it holds exactly the first-seen
            // concept for each normalized term.
            saveFbTaxonomy(termConMap, txn_file);
        }
        catch(Exception e)
        {
            LOGGER.error(e, e);
        }
    }

    private void loadTermsForClass(String parent_name, File term_file, Map<String, Concept> term_map, BufferedWriter collision)
    {
        BufferedReader reader = null;
        String f = null;
        try
        {
            f = term_file.getCanonicalPath();
            LOGGER.debug("loading term file " + f );
            reader = new BufferedReader(new FileReader(term_file));

            int count = 0;
            int ambi_count = 0;
            String line;

            //skip header line
            reader.readLine();
            while((line = reader.readLine()) != null)
            {
                String[] tokens = PTN_TAB.split(line);

                if(tokens.length > 1)
                {
                    String term = tokens[0];
                    String norm_term = analyzer.normalizeString((analyzer.prefilter((term))));
                    // Terms that normalize to nothing cannot be keyed and are dropped without
                    // being counted.
                    if(norm_term.length()==0)
                        continue;

                    if(term_map.containsKey(norm_term))
                    {
                        // The collision row keeps the normalized key followed by the raw source
                        // line, so the entry that was kept can be compared with the one that was
                        // dropped.
                        collision.write(norm_term +"\t" + line +"\n");
                        ambi_count++;
                    }
                    else
                    {
                        // The concept keeps the raw term as its name; only the map key is
                        // normalized.
                        Concept con = new Concept(term);
                        con.setClassName(parent_name);

                        term_map.put(norm_term, con);
                        count++;
                    }
                }
            }
            reader.close();

            LOGGER.info("loaded class="+parent_name + " terms=" + count +" ambiguous="+ ambi_count);
        }
        catch(Exception e)
        {
            // A failing file is logged and skipped, but any terms it added before the failure stay
            // in the map.
            LOGGER.error("error in loading file: " + f + "; " +e, e);
        }
    }

    private void saveFbTaxonomy(Map<String, Concept> term_map, File file)
        throws  Exception
    {
        LOGGER.debug("writing taxon to " +file.getCanonicalPath());

        //write out all non-ambiguous
        BufferedWriter mapwriter = new BufferedWriter(new FileWriter(file));
        for(String norm : term_map.keySet())
        {
            Concept con = term_map.get(norm);
            // Each row is name, an empty column, then class. HashMap iteration leaves the row
            // order unspecified.
            mapwriter.write(con.getName() + "\t\t" + con.getClassName() + "\n");
        }
        mapwriter.close();
    }


    public static void main(String[] args)
    {
        String usage = "usage: Freebase -catlist -data \n";

        Freebase fb = new Freebase();
        fb.processInstanceData();
    }
}
