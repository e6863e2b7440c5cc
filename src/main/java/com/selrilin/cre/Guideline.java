/*
 * Holds one guideline's metadata plus two insertion-ordered sets: the imuids it applies to and the
 * ids of its recommendations. CreTaxonBuilder creates it without an id and assigns one later with
 * setId, while CreTaxon passes the id read from the file.
 */
package com.selrilin.cre;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class Guideline {
    private int id;
    private String title;
    private String link;
    private String author;
    private Date pubdate;

    private Set<String> imuids;
    private Set<String> recs;

    /**
     * The id stays 0 until setId is called.
     */
    public Guideline(String t, String a, Date d, String l) {
        // LinkedHashSet keeps first-insertion order and ignores repeats, so adding the same imuid
        // twice leaves one entry.
        imuids = new LinkedHashSet();
        recs = new LinkedHashSet();
        
        title = t;
        author = a;
        pubdate = d;
        link = l;
    }

    public Guideline(int i, String t, String a, Date d, String l) {
        imuids = new LinkedHashSet();
        recs = new LinkedHashSet();
        
        id = i;
        title = t;
        author = a;
        pubdate = d;
        link = l;
    }

    public int getId() {
        return id;
    }

    public void setId(int i) {
        id = i;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String a) {
        author = a;
    }

    public void setLink(String l) {
        link = l;
    }

    public String getLink() {
        return link;
    }

    public void setDate(Date d) {
        pubdate = d;
    }

    public Date getDate() {
        return pubdate;
    }

    public void addImuid(String imuid) {
        imuids.add(imuid);
    }

    /**
     * Returns the live set, not a copy, so changes made through it change this guideline.
     */
    public Set<String> getImuidSet() {
        return imuids;
    }

    public boolean hasImuid(String imuid) {
        return imuids.contains(imuid);
    }

    public void addRecommendation(String rec_id) {
        recs.add(rec_id);
    }

    /**
     * Also the live set.
     */
    public Set<String> getRecIdSet() {
        return recs;
    }

    public boolean hasRec(String rec_id) {
        return recs.contains(rec_id);
    }

    public String toString() {
        return id + ": " + title + "|" + author + "|" + pubdate + "|" + link + "|" + imuids + "|" + recs;
    }

}
