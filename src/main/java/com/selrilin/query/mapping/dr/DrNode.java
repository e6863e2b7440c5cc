/*
 * Holds one doctor record as loadDrMap rebuilds it: an id fixed at construction, name parts, city,
 * state, zip and a source specialty ID set through setters. Two sets of specialty concept IDs are
 * kept apart from that, and hasSpecialty checks both of them.
 */
package com.selrilin.query.mapping.dr;

import java.util.HashSet;
import java.util.Set;

public class DrNode {
	private int id;
	private String fname;
	private String mname;
	private String lname;
	private String city;
	private String state;
	private int zip;
	private int ingSpecialtyId;

	/**
	 * Both sets start empty; the setters replace them with the caller's set objects.
	 */
	private Set<Integer> specialties = new HashSet<Integer>();
	private Set<Integer> specialtiesExtended = new HashSet<Integer>();
	
	public DrNode(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setFirstName(String n) {
		fname = n;
	}

	public String getFirstName() {
		return fname;
	}

	public void setMiddleName(String n) {
		mname = n;
	}

	public String getMiddleName() {
		return mname;
	}

	public void setLastName(String n) {
		lname = n;
	}

	public String getLastName() {
		return lname;
	}

	public void setCity(String c) {
		city = c;
	}

	public String getCity() {
		return city;
	}

	public void setState(String s) {
		state = s;
	}

	public String getState() {
		return state;
	}
	
	public void setZip(int z) {
		zip = z;
	}
	
	public int getZip() {
		return zip;
	}
	
	public void setIngSpecialtyId(int i) {
		ingSpecialtyId = i;
	}
	
	public int getIngSpecialtyId() {
		return ingSpecialtyId;
	}
	
	public void addSpecialty(int code) {
		specialties.add(code);
	}

	public void setSpecialties(Set<Integer> s) {
		specialties = s;
	}

	public Set<Integer> getSpecialties() {
		return specialties;
	}

	public void setSpecialtiesExtended(Set<Integer> s) {
		specialtiesExtended = s;
	}

    /**
     * @return True if doctor has the given specialty, based on Healthline but not Ingenix underlying data.
     */
	public boolean hasSpecialty(int imuid) {
		// True when the ID is in either set, e.g. 5 found only in specialtiesExtended still
		// returns true.
		return specialties.contains(imuid) || specialtiesExtended.contains(imuid);
	}
	
	public String toString() {
		// Omits ingSpecialtyId and specialtiesExtended.
		return id + "|" + fname + "|" + mname + "|" + lname + "|" + city + "|" + state + "|" + zip + "|" + specialties;
	}
	
}
