/*
 * Holds one doctor's identity, location and specialty codes, copied field by field from a DrNode
 * and adjustable afterwards through setters; serializable so it can travel inside the DrMapper
 * that collects it.
 */
package com.selrilin.query.mapping.dr;

import java.io.Serializable;
import java.util.Set;

public class DrConcept implements Serializable {

	static final long serialVersionUID = -1L;
	
	private int id;
	private String fname;
	private String mname;
	private String lname;
	private String city;
	private String state;
	private int zip;
	/**
	 * Integer specialty codes obtained from the node; addSpecialty adds to whatever set the node
	 * supplied.
	 */
	private Set<Integer> specialties;
	
	/**
	 * Display names for the specialties; the constructor never sets this, so it stays null until
	 * setSpecialtyNames is called.
	 */
	private Set<String> specialtyNames;
	
	
	/**
	 * The node is dereferenced without a check, so the caller must pass a non-null node.
	 */
	public DrConcept(final DrNode node) {
		this.id = node.getId();
		this.fname = node.getFirstName();
		this.mname = node.getMiddleName();
		this.lname = node.getLastName();
		this.city = node.getCity();
		this.state = node.getState();
		this.zip = node.getZip();
		this.specialties = node.getSpecialties();
	} // end DrConcept
	
	public int getId() {
		return this.id;
	}
	
	public void setFirstName(final String n) {
		this.fname = n;
	} // end setFirstName
	
	public String getFirstName() {
		return this.fname;
	}
	
	public void setMiddleName(final String n) {
		this.mname = n;
	} // end setMiddleName
	
	public String getMiddleName() {
		return this.mname;
	}
	
	public void setLastName(final String n) {
		this.lname = n;
	} // end setLastName
	
	public String getLastName() {
		return this.lname;
	}
	
	public void setCity(final String c) {
		this.city = c;
	} // end setCity
	
	public String getCity() {
		return this.city;
	}
	
	public void setState(final String s) {
		this.state = s;
	} // end setState
	
	public String getState() {
		return this.state;
	}
	
	public void setZip(final int z) {
		this.zip = z;
	}
	
	public int getZip() {
		return this.zip;
	} // end getZip
	
	/**
	 * The code is autoboxed into the set; adding a duplicate code leaves the set unchanged.
	 */
	public void addSpecialty(final int code) {
		this.specialties.add(code);
	}
	
	public Set<Integer> getSpecialties() {
		return this.specialties;
	} // end getSpecialties
	
	
	public Set<String> getSpecialtyNames() {
		return this.specialtyNames;
	} // end getSpecialtyNames
	
	public void setSpecialtyNames(final Set<String> s) {
		this.specialtyNames = s;
	} // end setSpecialtyNames
	
	@Override
	public String toString() {
		// Pipe-separated dump in field order, e.g. "7|A|null|B|C|D|12345|[3, 9]"; null fields
		// print as "null" and specialtyNames is left out.
		return this.id + "|" + this.fname + "|" + this.mname + "|" + this.lname
		 + "|" + this.city + "|" + this.state + "|" + this.zip + "|" + this.specialties;
	} // end toString
	
	
	
} // end DrConcept
