/*
 * Holds the state of one query analysis: query text, language id, mapping mode, method name, the
 * mapper results and user file settings. It also defines the mode constants and JSON format name
 * that ApiServiceServlet compares against. Three static helpers turn a concept's relations into
 * display data. Each helper looks up a readable name in CTRelation.RELA_NAME_MAP for every
 * relation id, sorts the names case-insensitively, and emits one entry per name with relations: a
 * plain-text row, an HTML row with links, or a count in a single string.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.kb.CTRelation;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.kb.HealthConceptRelation;
import com.selrilin.query.kb.HealthConceptRelations;
import com.selrilin.txn.view.Relation;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryBean {

    public static String BEAN_NAME = "query-bean";

    private String query = "";
    /**
     * The language id starts at 1 until set.
     */
    private int lng_id = 1;
    /**
     * Static fields are initialized when the class loads, before any instance exists, so this
     * reads 1 even though SEARCHING is declared below.
     */
    private int app = QueryBean.SEARCHING;
    public static int SEARCHING = 1;
    public static int INDEXING = 2;

    @Deprecated
    public static int INDEXING_SENS = 3;
    public static int INDEXING_EXACTLY = 4;

    public static String FORMAT_JSON = "json";
    private HealthConceptMapper mapper;

    /**
     * This defaults to method_best's value, which static initialization also sets before any
     * instance is built.
     */
    private String method = QueryBean.method_best;

    public static String method_best = "getMappedHealthConcepts";
    public static String method_max = "getMaxHealthConcepts";
    public static String method_full = "getFullMatchConcepts";
    public static String method_all = "getAllConcepts";
    public static String method_special = "getSpecialMappedConcepts";
    public static String method_term = "getMappedTerms";
    public static String method_term_all = "getAllMappedTerms";

    /**
     * Unlike the other strings, the selected concept id starts as null, not "".
     */
    private String sel_con_id;
    private String text = "";

    /**
     * The list starts empty; addMapper appends to it, and setMappers swaps in the caller's list by
     * reference.
     */
    private List<HealthConceptMapper> mappers = new ArrayList<HealthConceptMapper>();
    private String user_dir = "";
    private String user_file_name = "";
    private String user_con_file = "";
    private String message = "";

    public String getQuery() {
        return query;
    }

    public void setQuery(String q) {
        this.query = q;
    }

    /**
     * Encodes as form data in UTF-8, so "chest pain" becomes "chest+pain". If encoding throws, the
     * raw query is returned; a null query returns null.
     */
    public String getQueryEncoded() {
        if (query != null) {
            try {
                return URLEncoder.encode(query, "utf-8");
            } catch (Exception e) {
            }
        }
        return query;
    }

    public void setLngId(int i) {
        this.lng_id = i;
    }

    public int getLngId() {
        return this.lng_id;
    }

    public void setApp(int a) {
        this.app = a;
    }

    public int getApp() {
        return this.app;
    }

    public HealthConceptMapper getMapper() {
        return mapper;
    }

    public void setMapper(HealthConceptMapper m) {
        this.mapper = m;
    }

    public void setMethod(String m) {
        this.method = m;
    }

    public String getMethod() {
        return method;
    }

    public void setSelectedConId(String id) {
        this.sel_con_id = id;
    }

    public String getSelectedConId() {
        return this.sel_con_id;
    }

    public String getText() {
        return text;
    }

    public void setText(String q) {
        this.text = q;
    }

    public List<HealthConceptMapper> getMappers() {
        return mappers;
    }

    public void addMapper(HealthConceptMapper mapper) {
        this.mappers.add(mapper);
    }

    public void setMappers(List<HealthConceptMapper> l) {
        mappers = l;
    }

    /**
     * Each row joins one relation name with all its related concepts. When two ids map to the same
     * name, only the list put last survives, because name_map.put overwrites.
     */
    public static List<Relation> toRelationList(HealthConceptRelations relations, String separator) {
        List<Relation> list = new ArrayList<Relation>();

        Map<String, List<HealthConceptRelation>> map = relations.getRelationMap();
        Map<String, List<HealthConceptRelation>> name_map = new HashMap<String, List<HealthConceptRelation>>();
        for (String rel_id : map.keySet()) {
            String name = CTRelation.RELA_NAME_MAP.get(rel_id);
            name_map.put(name, map.get(rel_id));
        }

        List<String> rel_names = new ArrayList<String>(name_map.keySet());
        Collections.sort(rel_names, String.CASE_INSENSITIVE_ORDER);

        // Integer formatting follows the default locale, so a count of 1234 prints as "1,234"
        // under an English locale.
        NumberFormat nf = NumberFormat.getIntegerInstance();

        for (String rel_name : rel_names) {
            List<HealthConceptRelation> rels = name_map.get(rel_name);
            // A name whose list is empty gets no row at all.
            if (rels.size() > 0) {
                StringBuffer relcons = new StringBuffer();
                for (HealthConceptRelation hcr : rels) {
                    HealthConcept hc = hcr.getRelatedConcept();
                    relcons.append(hc.getConceptId() + "|" + hc.getName());
                    // Each entry reads "id|name (rank|rankAuto1|count)", with "|BNR" before the
                    // ")" when getBnr is true. For example, "C1|Flu (3|2|1,234)" is followed by
                    // the separator. The separator also follows the last entry.
                    relcons.append(" (" + hcr.getRank() + "|" + hcr.getRankAuto1() + "|" + nf.format(hc.getGoogleCount()));
                    if (hcr.getBnr())
                        relcons.append("|BNR)");
                    else
                        relcons.append(")");
                    relcons.append(separator);
                }
                Relation rel = new Relation(rel_name, relcons.toString());
                list.add(rel);
            }
        }
        return list;
    }

    /**
     * Builds the same rows as toRelationList, but the concept id is a link back to the current
     * page.
     */
    public static List<Relation> toQpeHtmlRelationList(HealthConceptRelations relations, String separator) {
        List<Relation> list = new ArrayList<Relation>();

        Map<String, List<HealthConceptRelation>> map = relations.getRelationMap();
        Map<String, List<HealthConceptRelation>> name_map = new HashMap<String, List<HealthConceptRelation>>();
        for (String rel_id : map.keySet()) {
            String name = CTRelation.RELA_NAME_MAP.get(rel_id);
            name_map.put(name, map.get(rel_id));
        }

        List<String> rel_names = new ArrayList<String>(name_map.keySet());
        Collections.sort(rel_names, String.CASE_INSENSITIVE_ORDER);

        NumberFormat nf = NumberFormat.getIntegerInstance();

        for (String rel_name : rel_names) {
            List<HealthConceptRelation> rels = name_map.get(rel_name);
            if (rels.size() > 0) {
                StringBuffer relcons = new StringBuffer();
                for (HealthConceptRelation hcr : rels) {
                    HealthConcept hc = hcr.getRelatedConcept();
                    // The relative href "?imuid=<id>" keeps the current path and replaces only the
                    // query string.
                    relcons.append("<a href=\"?imuid=").append(hc.getConceptId()).append("\">").
                            append(hc.getConceptId()).append("</a>");
                    relcons.append('|').append(hc.getName());
                    relcons.append(" (" + hcr.getRank() + "|" + hcr.getRankAuto1() + "|" + nf.format(hc.getGoogleCount()));
                    if (hcr.getBnr())
                        relcons.append("|BNR)");
                    else
                        relcons.append(")");
                    relcons.append(separator);
                }
                Relation rel = new Relation(rel_name, relcons.toString());
                list.add(rel);
            }
        }
        return list;
    }

    /**
     * Produces "name(n), " for each non-empty name in sorted order and keeps the trailing ", ".
     * For example, lists of 3 and 1 give "A(3), b(1), ", and no relations give "".
     */
    public static String toRelationCounts(HealthConceptRelations relations) {
        StringBuffer counts = new StringBuffer();

        Map<String, List<HealthConceptRelation>> map = relations.getRelationMap();
        Map<String, List<HealthConceptRelation>> name_map = new HashMap<String, List<HealthConceptRelation>>();
        for (String rel_id : map.keySet()) {
            String name = CTRelation.RELA_NAME_MAP.get(rel_id);
            name_map.put(name, map.get(rel_id));
        }

        List<String> rel_names = new ArrayList<String>(name_map.keySet());
        Collections.sort(rel_names, String.CASE_INSENSITIVE_ORDER);

        for (String rel_name : rel_names) {
            List<HealthConceptRelation> rels = name_map.get(rel_name);
            if (rels.size() > 0) {
                counts.append(rel_name+"("+rels.size()+"), ");
            }
        }
        return counts.toString();
    }

    public void setUserDataDir(String d) {
        user_dir = d;
    }

    public String getUserDataDir() {
        return user_dir;
    }

    public void setUserQueryFileName(String f) {
        user_file_name = f;
    }

    public String getUserQueryFileName() {
        return user_file_name;
    }

    public void setUserQueryConceptFile(String f) {
        user_con_file = f;
    }

    public String getUserQueryConceptFile() {
        return user_con_file;
    }

    /**
     * Replaces the whole message, unlike CreBean, which appends.
     */
    public void setMessage(String m) {
        message = m;
    }

    public String getMessage() {
        return message;
    }
}
