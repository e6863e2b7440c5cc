package com.selrilin.solrqpe.beans;

import java.util.List;

/**
 * The JSON answer of the Solr service: how the query mapped and the concepts found.
 */
public class SSResult {

	/**
	 * Both fields are null until set.
	 */
	private SSMapper mapper;
	private List<SSConcept> concepts;

	public SSMapper getMapper() {
		return mapper;
	}

	public void setMapper(SSMapper mapper) {
		this.mapper = mapper;
	}

	public List<SSConcept> getConcepts() {
		return concepts;
	}

	public void setConcepts(List<SSConcept> concepts) {
		this.concepts = concepts;
	}
}
