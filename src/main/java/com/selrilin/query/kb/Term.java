package com.selrilin.query.kb;

/**  Represents a term object (word or phrase) in linker and classifier.  
 */
public class Term {
	private String term;
	// as result of MAP, each term is associated with a concept type ID. 
	private int typeId;
	
	public Term(String term){
		this.term = term;
	}
	/**
	 * @return the string value
	 */
	public String getTerm() {
		return term;
	}
	/**
	 * set  the type ID for the term, as it is discovered to match a concept with certain type.
	 * @param id type ID
	 */
	public void setTypeId(int id){
		this.typeId = id;
	}
	/**
	 * @return the typeId
	 */
	public int getTypeId() {
		return typeId;
	}
	

}
