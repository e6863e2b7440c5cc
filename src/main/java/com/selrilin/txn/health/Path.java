/*
 * A UmlsConBase with a hierarchy path and a new-concept flag, ordered by path while ignoring case.
 */
package com.selrilin.txn.health;

public class Path extends UmlsConBase implements Comparable {
	// hierarchy path
	private String path;
	private boolean newCon;

	public Path(String id, String path) {
		super(id);
		this.path = path;
	}

	public void setPath(String p) {
		this.path = p;
	}

	public String getPath() {
		return this.path;
	}
	
	public void setNewConcept(boolean n) {
		this.newCon = n;
	}
	
	public boolean isNewConcept() {
		return this.newCon;
	}
	
	/**
	 * Throws ClassCastException when given anything that is not a Path.
	 */
	public int compareTo(Object o) {
		String path2 = ((Path) o).getPath();
		return this.path.compareToIgnoreCase(path2);
	}
	
	
}
