package com.selrilin.query.kb;

public class ConceptDomain {
    // Actual Concept Domains
    public static final int SS_TA = 1; // Therapeutics A
    public static final int SS_DD = 3; // Differential Diagnosis
    public static final int SS_Dx = 4; // Diagnostics
    public static final int SPECIALTY=37; // Specialty like Genetics/Orthodontics, etc.
    public static final int TXS=54; // TXlanguage
    public static final int DENTAL=74; // Dental conditions
    /**
     * Concepts in this domain are left out of differential diagnosis results but still indexed.
     */
    public static final int EXCL_INDEXING = 78; // excluded from DD results but included in indexing
    public static final int EXCL_HEALTHSTAT=80;
    public static final int EXCL_LXNX=109;
    //IBM Watson
    public static final int EXCL_IBM=123;
    
    public static final int HC_CATEGORY = 31; 
    
    public static final int SS_Sx = 0; // Symptoms
    
    
}
