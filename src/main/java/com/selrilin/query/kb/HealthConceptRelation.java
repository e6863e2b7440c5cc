/*
 * Pairs a relation id with the related HealthConcept, and carries a manual rank, two automatic
 * ranks that default to 1, and a bnr flag. Natural ordering uses the manual rank alone, so
 * relations with equal rank compare as 0 whatever their concepts.
 */
package com.selrilin.query.kb;

import java.io.Serializable;

/**
 * Relation from a health concept to a related health concept.
 */
public class HealthConceptRelation implements Serializable, Comparable {
    static final long serialVersionUID = -1;
    private String relId;
    private HealthConcept relConcept;
    private int rank;
    private int rank_auto1 = 1;
    private int rank_auto2 = 1;
    private boolean bnr;

    public HealthConceptRelation(String id, HealthConcept con) {
        relId = id;
        relConcept = con;
    }

    public String getRelId() {
        return relId;
    }

    public HealthConcept getRelatedConcept() {
        return relConcept;
    }

    public void setRank(int r) {
        rank = r;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Set the first automatically assigned rank.
     */
    public void setRankAuto1(int r1) {
        rank_auto1 = r1;
    }

    public int getRankAuto1() {
        return rank_auto1;
    }

    /**
     * Set the second automatically assigned rank.
     */
    public void setRankAuto2(int r2) {
        rank_auto2 = r2;
    }

    public int getRankAuto2() {
        return rank_auto2;
    }

    /**
     * Set bnr.
     */
    public void setBnr(boolean b) {
        bnr = b;
    }

    /**
     * Get bnr
     */
    public boolean getBnr() {
        return bnr;
    }

    /**
     * Sort by ascending order of rank.
     */
    @Override
    public int compareTo(Object o) {
        // Casts the argument, so comparing with anything other than a HealthConceptRelation throws
        // ClassCastException; for example, rank 2 against rank 5 gives -1.
        int r = ((HealthConceptRelation) o).getRank();

        if (rank > r) {
            return 1;
        } else if (rank == r) {
            return 0;
        }

        return -1;
    }

    @Override
    public String toString() {
        // Embeds the related concept's full toString output, so the concept must be non-null here.
        return relId + "|" + rank + "|" + relConcept.toString();
    }
}
