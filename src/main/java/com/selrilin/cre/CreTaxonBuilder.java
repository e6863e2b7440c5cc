/*
 * Builds the guideline file that CreTaxon loads. createTaxon reads a cui-to-imuid map from the
 * concept_external table and parses the feed file's item elements into Guideline objects carrying
 * the imuids of their mapped concept cuis. It then numbers them 1..n in feed order and writes one
 * tab-separated line per guideline and imuid.
 */
package com.selrilin.cre;

import com.selrilin.query.kb.CTNode;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.KBManager;
import com.selrilin.query.kb.TermTypeMap;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class CreTaxonBuilder {
    private static final Logger LOGGER = Logger.getLogger(CreTaxonBuilder.class);

    /**
     * Shared with CreTaxon for both writing and parsing dates. SimpleDateFormat is not thread-safe
     * and uses English day and month names.
     */
    public static SimpleDateFormat date_format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
    public static Pattern tab_pattern = Pattern.compile("\\t");
    /**
     * Matches runs of CR and LF, so a title "A\r\nB" becomes "A B" with a single space.
     */
    public static Pattern break_pattern = Pattern.compile("[\\n\\r]+");

    private File ngcfile;
    private File dir; //taxondir

    private File guidelineFile;
    private Map<Integer,Guideline> guidelineMap;

    /**
     * The directory is not checked here. If tx_cr_subdir is missing, dir is null, and new
     * File(null, gl) resolves gl against the working directory.
     */
    public CreTaxonBuilder(File ngc) {
        ngcfile = ngc;

        Config config = Config.getConfig("qe");
        String kbdir = config.getValue("kb_dir");

        String subdir = config.getValue("tx_cr_subdir");
        if (subdir != null ) {
            dir= new File(kbdir, subdir);
        }

        String gl = config.getValue("tx_cr_guideline_file");
        if (gl != null) guidelineFile = new File(dir, gl);
    }

    public void createTaxon()
    {
        guidelineMap = new HashMap(); 

        Map<String,String> cui_imuid_map = loadCuiImuidMapping();
        List<Guideline> guidelines = loadGuidelinesFromNgcFile(cui_imuid_map);

        // An empty result writes nothing, leaving any existing guideline file untouched.
        if (guidelines.size() > 0) {

            // Ids are reassigned 1..n in feed order on every build, so guideline ids in a
            // rec-rules file only keep matching while the feed order stays the same.
            int id = 0;
            for (Guideline gl : guidelines) {
                id++;
                gl.setId(id);
                guidelineMap.put(gl.getId(), gl);
            }

            outputGuidelineAndMapping();
        }
    }

    public void updateTaxon() {

    }

    /**
     * A failing item is logged and skipped; a failure to read or parse the whole file returns what
     * was collected so far.
     */
    private List<Guideline> loadGuidelinesFromNgcFile(Map<String,String> cui_imuid_map)
    {
        List<Guideline> glist = new ArrayList();

        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(ngcfile);
            Element root = doc.getRootElement();
            Namespace ns = root.getNamespace();
            Namespace ns_pubmed = Namespace.getNamespace("pubmed", "http://www.guideline.gov/rss/");

            // ns was captured above, so channel and item below are still looked up in the feed's
            // own namespace.
            root.setNamespace(ns_pubmed); //so that 'concept' is available

            Element channel_e = root.getChild("channel", ns);

            List<Element> items = channel_e.getChildren("item", ns);
            Date pubdate;
            int cui_count = 0, imuid_count = 0;
            for (Element item : items) {
                try {
                    String link = item.getChildTextTrim("link");
                    String title = item.getChildTextTrim("title");
                    String author = item.getChildTextTrim("author");
                    String date = item.getChildTextTrim("pubDate");

                    // A missing pubDate defaults to the current time; one that fails to parse
                    // throws, and the item is skipped.
                    pubdate = null;
                    if (date != null) {
                        pubdate = date_format.parse(date);
                    }
                    else {
                        pubdate = Calendar.getInstance().getTime();
                    }

                    // Items without a non-blank title are dropped, concepts included.
                    if (title != null && title.trim().length() != 0) {
                        // replace linebreaks with space
                        title = break_pattern.matcher(title).replaceAll(" ");

                        Guideline gl = new Guideline(title, author, pubdate, link);
                        glist.add(gl);

                        // Every concept counts toward cui_count, but only mapped cuis add an
                        // imuid: three concepts with two mapped cuis log cui=3 imuid=2.
                        List<Element> e_concepts = item.getChildren("concept", ns_pubmed);
                        for (Element e_concept : e_concepts) {
                            String cui = e_concept.getAttributeValue("cui", ns_pubmed);
                            String imuid = cui_imuid_map.get(cui);
                            if (imuid != null) {
                                // A duplicate imuid is kept once by the set but still counted.
                                gl.addImuid(imuid);
                                imuid_count++;
                            }
                            cui_count++;
                        }
                    }
                }
                catch (Exception e) {
                    LOGGER.warn(e, e);
                }
            }
            // items.size() includes items that were skipped.
            LOGGER.debug("ngc guidelines=" + items.size() + " cui=" + cui_count + " imuid=" + imuid_count);
        }
        catch (Exception e) {
            LOGGER.error(e, e);
        }

        return glist;
    }

    /**
     * Only ids starting with "C" are read. If one cui maps to several concept ids, the row read
     * last wins, since put overwrites.
     */
    private Map<String,String> loadCuiImuidMapping()
    {
        Map<String,String> map = new HashMap();

        String sql = "select distinct external_concept_id, concept_id from concept_external where external_concept_id like 'C%'";
        SimpleJdbcTemplate jdbcTemplate = JDBCUtil.getSimpleJdbcTemplate();
        List<Map<String, Object>> rows2 = jdbcTemplate.queryForList(sql);
        for (Map<String, Object> row : rows2) {
            String cui = row.get("external_concept_id").toString();
            String imuid = row.get("concept_id").toString();
            map.put(cui, imuid);
        }
        LOGGER.debug("cui->imuid mapping:" + map.size());
        return map;
    }

    private void outputGuidelineAndMapping()
    {
        // Both are initialised before ConceptTaxon.getInstance is used below to look up concept
        // names.
        KBManager.init();
        TermTypeMap.init();
        ConceptTaxon ct = ConceptTaxon.getInstance();

        try {
            LOGGER.info("writing guidelines to " + guidelineFile.getCanonicalPath());
            // FileWriter replaces any existing file.
            BufferedWriter gl_writer = new BufferedWriter(new FileWriter(guidelineFile));

            Set<Integer> gids = guidelineMap.keySet();
            int imuid_mapping_count = 0;
            for (Integer gid : gids) {
                Guideline gl = guidelineMap.get(gid);
                Set<String> imuids = gl.getImuidSet();

                // Columns are id, title, author, date and link; the imuid and concept name follow
                // per line below.
                String line = gl.getId() + "\t" + gl.getTitle() + "\t" + gl.getAuthor() + "\t" +
                        date_format.format(gl.getDate()) + "\t" + gl.getLink();

                if (imuids.size() == 0) {
                    // A guideline without imuids gets one line whose imuid field is empty.
                    gl_writer.write(line + "\t\n");
                }
                else {
                    // One line per imuid, repeating the guideline columns. A seventh column holds
                    // the concept name when ConceptTaxon knows the imuid, and CreTaxon reads only
                    // the first six.
                    for (String imuid : imuids) {
                        CTNode hcon = ct.getConceptNode(imuid);
                        if (hcon == null) {
                            gl_writer.write(line + "\t" + imuid + "\n");
                        }
                        else {
                            gl_writer.write(line + "\t" + imuid + "\t" +  hcon.getConceptName() + "\n");
                        }
                        imuid_mapping_count++;
                    }
                }
            }
            gl_writer.close();
            // gids.size() counts guidelines; the mapping count counts written guideline-imuid
            // pairs.
            LOGGER.info("guidelines=" + gids.size() + ", imuid mapping=" + imuid_mapping_count);
        }
        catch (Exception e) {
            LOGGER.error("error in outputing guidelines; " + e, e);
        }
    }

    public static void main(String[] args) {
        String usage = "usage: CreTaxonBuilder ngc-file";
        try {
            // With no argument, args[0] throws, and the catch turns that into the usage message.
            File ngcfile = new File(args[0]);
            CreTaxonBuilder taxon = new CreTaxonBuilder(ngcfile);
            taxon.createTaxon();
        }
        catch (Exception e) {
            LOGGER.error(e, e);
            System.err.println(usage);
        }
    }

}
