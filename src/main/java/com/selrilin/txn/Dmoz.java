/*
 * Reads a category dump line by line, writes every Topic id it finds to a full category file, and
 * reduces each id to its second to fourth path segments to build a sorted, de-duplicated list of
 * top categories. That list is returned and also written to a second file. The constructor only
 * resolves both output paths under the "nht_src_dir" directory, so getDmozTopTopics takes nothing
 * but the source file name from configuration.
 */
package com.selrilin.txn;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Dmoz
{
    private static final Logger LOGGER = Logger.getLogger(Dmoz.class);

    private static Pattern PTN_SLASH = Pattern.compile("/");
    //<Topic r:id="World/Deutsch/Regional/Asien/Mongolei">
    private static Pattern PTN_TOPIC = Pattern.compile("<Topic r:id=\"([^\"]+)\">");

    private File nhtDir;

    private File treeFile;
    private File topTreeFile;

    public Dmoz()
    {
        nhtDir = new File(Config.getConfig("qe-txn").getValue("nht_src_dir"));

        treeFile = new File(nhtDir, "dmoz-categories");
        topTreeFile = new File(nhtDir, "dmoz-categories-top");
    }

    public List<String> getDmozTopTopics()
    {
        List<String> list = new ArrayList<String>();
        try
        {
            Map<String, String> cat_map = new HashMap<String, String>();

            File dmoz_file = new File(nhtDir, Config.getConfig("qe-txn").getValue("dmoz_cat_src_file"));

            LOGGER.debug("reading dmoz file " + dmoz_file.getCanonicalPath());


            BufferedReader reader = new BufferedReader(new FileReader(dmoz_file));

            BufferedWriter bw = new BufferedWriter(new FileWriter(treeFile));
            String line;
            int count = 0;
            while((line=reader.readLine()) != null)
            {
                Matcher m = PTN_TOPIC.matcher(line);
                if(m.find())
                {
                    String catstr = m.group(1);
                    System.out.println(catstr);

                    //write to dmoz category tree file
                    bw.write(catstr+"\n");

                    count++;

                    // Example: "World/Deutsch/Regional/Asien/Mongolei" splits into five tokens and
                    // becomes "Deutsch\tRegional\tAsien". An id with no slash gives one token and
                    // adds no top category.
                    String[] tokens = PTN_SLASH.split(catstr);
                    if(tokens.length > 1)
                    {
                        StringBuffer cattop = new StringBuffer();
                        cattop.append(tokens[1]);

                        //2nd level, to iterate only up to 4
                        if(tokens.length > 2)
                        {
                            // Caps the copy at index 3, so at most three tab-joined segments are
                            // kept; "A/B/C" gives end 3 and "B\tC", while "A/B" skips this block
                            // and gives "B".
                            int end = (tokens.length < 4) ? tokens.length : 4;
                            for(int i=2; i<end; i++)
                            {
                                cattop.append("\t"+tokens[i]);
                            }
                        }

                        //only add topic category once
                        cat_map.put(cattop.toString(), "");
                    }
                }
            }
            reader.close();
            bw.close();

            // The map keys act as a set, so each reduced path appears once; the sort orders the
            // tab-joined strings lexically.
            list.addAll(cat_map.keySet());
            Collections.sort(list);

            //write out top tier of dmoz category
            BufferedWriter bw_top =  new BufferedWriter(new FileWriter(topTreeFile));
            for(String cat : list)
                bw_top.write(cat+"\n");
            bw_top.close();

            LOGGER.info("dmoz category=" + count + " top=" + cat_map.size() + " " + treeFile.getCanonicalPath());
        }
        catch(Exception e)
        {
            // A failure while reading leaves the list empty; a failure while writing the top file
            // still returns the already sorted list.
            LOGGER.error(e, e);
        }
        return list;
    }

    public static void main(String[] args)
    {
        String usage = "usage: Dmoz  \n";

        Dmoz dmoz = new Dmoz();
        dmoz.getDmozTopTopics();
    }
}
