/*
 * A plain bean holding one concept's fields as its filler sets them; the local and global flags
 * are independent booleans that both default to false.
 */
package com.selrilin.solrqpe.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * A concept found in a query for the Solr service, with its parent and children imuids.
 */
public class SSConcept {

	private String imuid;
	private String cfn;
	private String stygrp;
	private boolean localConcept;
	private boolean globalConcept;
	/**
	 * A single parent imuid, null until set.
	 */
	private String parent;
	/**
	 * Created empty and given no setter, so children are added through the list that getChildren
	 * returns, which is the bean's own list.
	 */
	private List<String> children = new ArrayList<String>();

	public String getImuid() {
		return imuid;
	}

	public void setImuid(String imuid) {
		this.imuid = imuid;
	}

	public String getCfn() {
		return cfn;
	}

	public void setCfn(String cfn) {
		this.cfn = cfn;
	}

	public String getStygrp() {
		return stygrp;
	}

	public void setStygrp(String stygrp) {
		this.stygrp = stygrp;
	}

	public boolean isLocalConcept() {
		return localConcept;
	}

	public void setLocalConcept(boolean localConcept) {
		this.localConcept = localConcept;
	}

	public boolean isGlobalConcept() {
		return globalConcept;
	}

	public void setGlobalConcept(boolean globalConcept) {
		this.globalConcept = globalConcept;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public List<String> getChildren() {
		return children;
	}
}
