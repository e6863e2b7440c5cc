/*
 * Holds a build-date constant as a package-visible string.
 */
package com.selrilin.query;

class BuildInfo {
	public final static String BUILD_DATE = "20140122";
}
