/*
 * Reads a patient form from an HTTP request and copies each field into two places: a CreBean and a
 * Patient whose parameter map holds the values that conditions test. Numbers are stored as Double,
 * flags as Boolean, the optional test date as Date, and comma-separated lists as lower-cased
 * string sets. Each optional field is parsed in its own try block, so a missing or malformed value
 * skips only that field. Call parseInput once on a fresh instance, then read getPatient().
 */
package com.selrilin.cre.input;

import com.selrilin.cre.Util;
import com.selrilin.query.remote.client.CreBean;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class WebForm {
	
	// fields
    private Patient patient;
    
    public WebForm() {
        this.patient = new Patient();
    }
    public Patient getPatient() {
        return this.patient;
    }
	
	/**
	 * Gender, race and the four list fields sit outside try blocks: when the request lacks one,
	 * getParameter returns null and trim throws, which ends the whole parse with an exception.
	 */
	public void parseInput(HttpServletRequest request, CreBean bean)
	{
		String gender = request.getParameter("gender").trim();
		bean.setGender(gender);
		// The bean keeps the text as typed, while the patient copy is lower-cased.
		patient.addParameter("gender", gender.toLowerCase());
		try{			
			// An empty or non-numeric age throws NumberFormatException, which is swallowed, so
			// neither the bean nor the patient gets an age.
			Double age = Double.parseDouble(request.getParameter("age").trim());
			bean.setAge(age);
			patient.addParameter("age", new Double(age));
		} catch(Exception e){}
		String race = request.getParameter("race").trim();
		bean.setRace(race);
		patient.addParameter("race", race.toLowerCase());
		
		double weight;
		try{
			weight = Double.parseDouble(request.getParameter("weight").trim());
			bean.setWeight(weight);
			patient.addParameter("weight", new Double(weight));
		} catch(Exception e){}
		
		try{
			double height = Double.parseDouble(request.getParameter("height").trim());
			bean.setHeight(height);
			patient.addParameter("height", new Double(height));
		} catch(Exception e){}
		
		try{
			// The key is written in camel case, but addParameter lower-cases it, so the value is
			// stored as "highbloodpressure".
			double highBloodPressure = Double.parseDouble(request.getParameter("highBloodPressure").trim());
			bean.setHighBloodPressure(highBloodPressure);
			patient.addParameter("highBloodPressure", new Double(highBloodPressure));
		} catch(Exception e){}
		
		try{
			double lowBloodPressure = Double.parseDouble(request.getParameter("lowBloodPressure").trim());
			bean.setLowBloodPressure(lowBloodPressure);
			patient.addParameter("lowBloodPressure", new Double(lowBloodPressure));
		} catch(Exception e){}
		
		try{
			double bmi = Double.parseDouble(request.getParameter("bmi").trim());
			bean.setBMI(bmi);
			patient.addParameter("bmi", new Double(bmi));
		} catch(Exception e){}
		
		try{
			double temp = Double.parseDouble(request.getParameter("temperature").trim());
			bean.setTemperature(temp);
			patient.addParameter("temperature", new Double(temp));
		} catch(Exception e){}
		
		try{
			// parseBoolean never throws on text: anything other than "true" in any case, including
			// "yes" or an empty value, gives false; only a missing parameter skips the field,
			// through the null trim.
			boolean smoking = Boolean.parseBoolean(request.getParameter("smoking").trim());
			bean.setSmoking(smoking);
			// Stored as an autoboxed Boolean, the type that BooleanEqualCdn casts to.
			patient.addParameter("smoking", smoking);
		} catch(Exception e){}

		try{
			boolean symptomatic = Boolean.parseBoolean(request.getParameter("symptomatic").trim());
			bean.setSymptomatic(symptomatic);
			patient.addParameter("symptomatic", symptomatic);
		} catch(Exception e){}
		
		try{
			boolean pregnant = Boolean.parseBoolean(request.getParameter("pregnant").trim());
			bean.setPregnant(pregnant);
			patient.addParameter("pregnant", pregnant);
		} catch(Exception e){}

		try{
			boolean sexuallyActive = Boolean.parseBoolean(request.getParameter("sexuallyActive").trim());
			bean.setSexuallyActive(sexuallyActive);
			patient.addParameter("sexuallyActive", sexuallyActive);
		} catch(Exception e){}
		
		try{
			boolean physicallyActive = Boolean.parseBoolean(request.getParameter("physicallyActive").trim());
			bean.setPhysicallyActive(physicallyActive);
			patient.addParameter("physicallyActive", physicallyActive);
		} catch(Exception e){}
		
		try{
			double psa = Double.parseDouble(request.getParameter("psa").trim());
			bean.setPsaValue(psa);
			patient.addParameter("psa", new Double(psa));
		} catch(Exception e){}
		
		try{
			double hdlCholesterol = Double.parseDouble(request.getParameter("hdlCholesterol").trim());
			bean.setHdlCholesterol(hdlCholesterol);
			patient.addParameter("hdlCholesterol", new Double(hdlCholesterol));
		} catch(Exception e){}
		
		try{
			double triglyceride = Double.parseDouble(request.getParameter("triglyceride").trim());
			bean.setTriglyceride(triglyceride);
			patient.addParameter("triglyceride", new Double(triglyceride));
		} catch(Exception e){}

		try {
			String date = request.getParameter("hgA1cTestDate").trim();
			// A blank field is skipped before parsing; text that cannot be parsed throws and is
			// dropped.
			if (date.length() > 0) {
				// The shared formatter is lenient by default, so an out-of-range month or day
				// rolls over into a later date instead of failing.
				Date hgA1cTestDate = Util.sdf_dmy.parse(date);
				bean.setHgA1cTestDate(hgA1cTestDate);
				patient.addParameter("hgA1cTestDate", hgA1cTestDate);
			}
		}catch(Exception e){}
		
		// An empty field still stores an empty set, so unlike the numeric fields this key is
		// always present once the parse gets here.
		Set<String> existingConditions = new HashSet<String>();
		String condition = request.getParameter("condition").trim();
		if(condition.length() > 0)
		{
			// Splits on commas, with or without whitespace around them, so "a,b" and "a, b" give two
			// items.
			String[] cnds = condition.split("\\s*,\\s*");
			for(String cnd:cnds)
			{
				// Lower-casing into a set merges entries that differ only in case, so "Asthma,
				// asthma" gives one entry; a trailing comma adds nothing, because split drops
				// trailing empty strings.
				existingConditions.add(cnd.toLowerCase());
			}
		}
		bean.setExistingConditions(existingConditions);
		patient.addParameter("condition", existingConditions);
		
		Set<String> existingDiseases = new HashSet<String>();
		// Split and lower-cased the same way as conditions.
		String disease = request.getParameter("disease").trim();
		if(disease.length() > 0)
		{
			String[] diss = disease.split("\\s*,\\s*");
			for(String dis:diss)
			{
				existingDiseases.add(dis.toLowerCase());
			}
		}
		bean.setExistingDiseases(existingDiseases);
		patient.addParameter("disease", existingDiseases);
		
		Set<String> symptoms = new HashSet<String>();
		// Split and lower-cased the same way as conditions.
		String symptom = request.getParameter("symptom").trim();
		if(symptom.length() > 0)
		{
			String[] syms = symptom.split("\\s*,\\s*");
			for(String sym:syms)
			{
				symptoms.add(sym.toLowerCase());
			}
		}
		bean.setCurrentSymptoms(symptoms);
		patient.addParameter("symptom", symptoms);
		
		Set<String> medications = new HashSet<String>();
		// Split and lower-cased the same way as conditions.
		String medication = request.getParameter("medication").trim();
		if(medication.length() > 0)
		{
			String[] meds = medication.split("\\s*,\\s*");
			for(String med:meds)
			{
				medications.add(med.toLowerCase());
			}
		}
		bean.setCurrentMedications(medications);
		patient.addParameter("medication", medications);
		
		try{
			String familyProstateCancer = request.getParameter("familyProstateCancer").trim();
			// Family history is parsed as a number, not a flag, so a value such as "true" throws
			// and the field is skipped.
			double family_prostate_cancer = Double.parseDouble(familyProstateCancer);
		    bean.setFamilyProstateCancer(family_prostate_cancer);
		    // Stored under the lower-cased key "familyprostatecancer".
		    patient.addParameter("familyProstateCancer", new Double(family_prostate_cancer));
		}catch(Exception e){}
		
		
		try{
			// Also numeric, and stored as "familydiabetes"; a failed parse leaves both the bean
			// and the patient unchanged.
			double familyDiabetes = Double.parseDouble(request.getParameter("familyDiabetes").trim());
		        bean.setFamilyDiabetes(familyDiabetes);
		    patient.addParameter("familyDiabetes", new Double(familyDiabetes));
		}catch(Exception e){}
	}
}
