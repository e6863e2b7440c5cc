/*
 * Carries three independent strings, k1 to k3, set and read one by one; toString prints all three,
 * showing null for any unset.
 */
package com.selrilin.query.kb;

import java.io.Serializable;

/**
 * Key-Value entries
 *
 */
public class KValues implements Serializable {
	/**
	 * The fixed serialVersionUID keeps serialized copies readable while the fields stay
	 * compatible.
	 */
	static final long serialVersionUID = -1L;
	
	private String k1, k2, k3;
	
	public void setK1(String k) {
		this.k1 = k;
	}
	
	public String getK1() {
		return this.k1;
	}
	
	public void setK2(String k) {
		this.k2 = k;
	}
	
	public String getK2() {
		return this.k2;
	}
	
	public void setK3(String k) {
		this.k3 = k;
	}
	
	public String getK3() {
		return this.k3;
	}

	public String toString() {
		return "k1=" + k1 + " k2=" + k2 + " k3=" + k3;
	}
}
