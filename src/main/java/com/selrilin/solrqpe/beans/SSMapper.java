package com.selrilin.solrqpe.beans;

/**
 * Mapping facts of a query for the Solr service.
 */
public class SSMapper {

	/**
	 * False until set.
	 */
	private boolean uniqueFullMatch;

	public boolean isUniqueFullMatch() {
		return uniqueFullMatch;
	}

	public void setUniqueFullMatch(boolean uniqueFullMatch) {
		this.uniqueFullMatch = uniqueFullMatch;
	}
}
