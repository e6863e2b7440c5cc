package com.selrilin.query.mapping;

/** 
 * Abstract base class for concept mappings.
 */
public abstract class ConceptMapping {

	/**
	 * Holds no state; subclasses supply the mapping behaviour.
	 */
	public ConceptMapping() {
	}

}
