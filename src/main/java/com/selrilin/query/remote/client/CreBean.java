/*
 * Mutable holder for a health-guideline run. It keeps a free-text query, demographic and clinical
 * measurements, and sets of conditions, diseases, symptoms and medications. It also keeps the
 * results: a concept mapper, a guideline list, recommendations keyed by string, and a message that
 * grows as text is appended. Collection getters return the live objects, and collection setters
 * store the caller's object as is. The *AsString methods join a set's contents through
 * setToString.
 */
package com.selrilin.query.remote.client;

import com.selrilin.cre.Guideline;
import com.selrilin.cre.Recommendation;
import com.selrilin.cre.Util;
import com.selrilin.query.HealthConceptMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreBean
{

    public static String BEAN_NAME = "cre-bean";

    private String query = "";
    private String gender = "";
    /**
     * Numbers start at 0.0 and booleans at false, except physicallyActive and hdlCholesterol. A
     * default therefore cannot be told apart from an entered zero or false.
     */
    private double age = 0.0;
    private String race = "";

    private double weight = 0.0;
    private double height = 0.0;
    /**
     * bmi is stored on its own; nothing here derives it from weight and height, so changing those
     * leaves it as it was.
     */
    private double bmi = 0.0;

    private double temperature = 0.0;
    private boolean smoking = false;
    private double highBloodPressure = 0.0;
    private double lowBloodPressure = 0.0;
    private boolean pregnant = false;
    private boolean sexuallyActive = false;
    /**
     * Unlike the other flags, this one starts true.
     */
    private boolean physicallyActive = true;
    private boolean symptomatic = false;

    /**
     * The four sets are HashSets, so duplicates collapse and their iteration order, which is also
     * the order of the AsString text, is not fixed.
     */
    private Set<String> existingConditions = new HashSet<String>();
    private Set<String> existingDiseases = new HashSet<String>();
    private Set<String> currentSymptoms = new HashSet<String>();
    private Set<String> currentMedications = new HashSet<String>();

    private double psa = 0.0;
    /**
     * This starts at 1000.0 rather than 0.0, so an unset value reads as very high instead of zero.
     */
    private double hdlCholesterol = 1000.0;
     private double triglyceride = 0.0;
    /**
     * This stays null until set; getHgA1cTestDateAsString returns "" in that case.
     */
    private Date hgA1cTestDate;

    private double familyProstateCancer = 0.0;
    private double familyDiabetes = 0.0;

    /**
     * This is null until setMapper is called.
     */
    private HealthConceptMapper mapper;
    private List<Guideline> guidelines = new ArrayList<Guideline>();
    private Map<String, Recommendation> recs = new HashMap<String, Recommendation>();

    /**
     * Text only grows: appendMessage adds no separator, and nothing here clears the buffer, so
     * earlier messages stay.
     */
    private StringBuffer message = new StringBuffer();

    public String getQuery() {
        return query;
    }

    public void setQuery(String q) {
        this.query = q;
    }

    public HealthConceptMapper getMapper() {
        return mapper;
    }

    public void setMapper(HealthConceptMapper m) {
        this.mapper = m;
    }

    // demography
    public String getGender() {
        return gender;
    }

    public void setGender(String g) {
        this.gender = g;
    }

    public double getAge() {
        return age;
    }

    public void setAge(double a) {
        this.age = a;
    }

    public void setRace(String r) {
        this.race = r;
    }

    public String getRace() {
        return this.race;
    }

    public void setWeight(double w) {
        weight = w;
    }

    public double getWeight() {
        return weight;
    }

    public void setHeight(double h) {
        this.height = h;
    }

    public double getHeight() {
        return this.height;
    }

    public double getBMI() {
        return bmi;
    }

    public void setBMI(double b) {
        bmi = b;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double t) {
        this.temperature = t;
    }

    public void setSmoking(boolean b) {
        smoking = b;
    }

    public boolean isSmoking() {
        return smoking;
    }

    public double getHighBloodPressure() {
        return this.highBloodPressure;
    }

    public void setHighBloodPressure(double bp) {
        highBloodPressure = bp;
    }

    public double getLowBloodPressure() {
        return this.lowBloodPressure;
    }

    public void setLowBloodPressure(double bp) {
        this.lowBloodPressure = bp;
    }

    public void setPregnant(boolean p) {
        pregnant = p;
    }

    public boolean isPregnant() {
        return this.pregnant;
    }

    public boolean isSexuallyActive() {
        return sexuallyActive;
    }

    public void setSexuallyActive(boolean b) {
        sexuallyActive = b;
    }

    public boolean isPhysicallyActive() {
        return physicallyActive;
    }

    public void setPhysicallyActive(boolean b) {
        this.physicallyActive = b;
    }

    public void setSymptomatic(boolean b) {
        symptomatic = b;
    }

    public boolean isSymptomatic() {
        return symptomatic;
    }

    /**
     * Stores the given set itself, so later addExistingCondition calls change the caller's set.
     * The argument must not be null, or add and getExistingConditionsAsString throw
     * NullPointerException.
     */
    public void setExistingConditions(Set<String> set) {
        this.existingConditions = set;
    }

    public void addExistingCondition(String c) {
        this.existingConditions.add(c);
    }

    /**
     * Returns the live set, so a caller's changes show up in the bean.
     */
    public Set<String> getExistingConditions() {
        return existingConditions;
    }

    public String getExistingConditionsAsString() {
        return setToString(existingConditions);
    }

    /**
     * Stores the given set by reference, like the other collection setters; it must not be null.
     */
    public void setExistingDiseases(Set<String> set) {
        this.existingDiseases = set;
    }

    public void addExistingDisease(String d) {
        this.existingDiseases.add(d);
    }

    public Set<String> getExistingDiseases() {
        return this.existingDiseases;
    }

    public String getExistingDiseasesAsString() {
        return setToString(existingDiseases);
    }


    public void setCurrentMedications(Set<String> set) {
        this.currentMedications = set;
    }

    public void addCurrentMedication(String m) {
        this.currentMedications.add(m);
    }

    public Set<String> getCurrentMedications() {
        return this.currentMedications;
    }

    public String getCurrentMedicationsAsString() {
        return setToString(currentMedications);
    }


    public void setCurrentSymptoms(Set<String> set) {
        this.currentSymptoms = set;
    }

    public void addCurrentSymptom(String m) {
        this.currentSymptoms.add(m);
    }

    public Set<String> getCurrentSymptoms() {
        return this.currentSymptoms;
    }

    public String getCurrentSymptomsAsString() {
        return setToString(currentSymptoms);
    }


    public double getPsaValue() {
        return psa;
    }

    public void setPsaValue(double d) {
        psa = d;
    }

    public void setHdlCholesterol(double v) {
        this.hdlCholesterol = v;
    }

    public double getHdlCholesterol() {
        return this.hdlCholesterol;
    }

     public void setTriglyceride(double v) {
        this.triglyceride = v;
    }

    public double getTriglyceride() {
        return this.triglyceride;
    }


    public void setHgA1cTestDate(Date d) {
        this.hgA1cTestDate = d;
    }

    public Date getHgA1cTestDate() {
        return this.hgA1cTestDate;
    }

    public String getHgA1cTestDateAsString() {
        if (hgA1cTestDate == null)
            return "";

        // Formats with the shared Util.sdf_dmy formatter, so the output pattern is set there.
        return Util.sdf_dmy.format(hgA1cTestDate);
    }

    public double getFamilyProstateCancer() {
        return familyProstateCancer;
    }

    public void setFamilyProstateCancer(double fh) {
        familyProstateCancer = fh;
    }

    public double getFamilyDiabetes() {
        return familyDiabetes;
    }

    public void setFamilyDiabetes(double fd) {
        familyDiabetes = fd;
    }

    /**
     * Stores the list itself; getGuidelines then hands the same object back.
     */
    public void setGuidelines(List<Guideline> list) {
        this.guidelines = list;
    }

    public List<Guideline> getGuidelines() {
        return this.guidelines;
    }

    /**
     * Replaces the map by reference; any entries already in the old map are no longer reachable
     * from this bean.
     */
    public void setRecs(Map<String, Recommendation> list) {
        this.recs = list;
    }

    public Map<String, Recommendation> getRecs() {
        return this.recs;
    }

    public void appendMessage(String m) {
        this.message.append(m);
    }

    public String getMessage() {
        return this.message.toString();
    }

    /**
     * This becomes true after the first non-empty append and stays true.
     */
    public boolean hasMessage() {
        return this.message.length() > 0;
    }


    /**
     * Joins the elements with ", " and adds no trailing separator. For example, {"asthma", "gout"}
     * gives "asthma, gout" in the set's iteration order, and an empty set gives "". A null set
     * throws NullPointerException.
     */
    public static String setToString(Set<String> set) {
        StringBuffer sb = new StringBuffer();
        for (String str : set) {
            // Uses the buffer length instead of a first-item flag. An empty-string element that
            // comes first leaves the length at zero, so {"", "gout"} yields "gout" with no leading
            // separator.
            if (sb.length() == 0) {
                sb.append(str);
            } else
                sb.append(", " + str);
        }
        return sb.toString();
    }


}
