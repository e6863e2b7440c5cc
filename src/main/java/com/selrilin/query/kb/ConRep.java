/*
 * Holds one representation of a concept: name, cfn, mn and a synonym list. getSyns returns the
 * live list, so caller edits change this object.
 */
package com.selrilin.query.kb;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ConRep implements Serializable {

	static final long serialVersionUID = -1;

	public String name;

	public String cfn;

	public String mn;

	private List<String> syns;
	
	public ConRep(){
		syns = new LinkedList<String>();
	}

	public void addSyn(String syn) {
		syns.add(syn);
	}

	public List<String> getSyns() {
		return syns;
	}
	@Override
	public String toString(){
		return cfn + "|" + mn + "|" + name + " " + syns;
	}

}
