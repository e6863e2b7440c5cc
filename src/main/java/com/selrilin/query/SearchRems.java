/*
 * Declares one method that takes no arguments and returns a String.
 */
package com.selrilin.query;

public interface SearchRems {
	
	public String getRecommendations();
}
