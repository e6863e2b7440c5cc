/*
 * Mutable serializable integer counter: it starts at the constructor value, add accumulates, and
 * count and toString report the running total.
 */
package com.selrilin.query.mapping;

import java.io.Serializable;

public class Count implements Serializable {

	static final long serialVersionUID = -1L;

	private int count = 0;

	public Count(int c) {
		this.count = c;
	}
	
	public void add(int c) {
		this.count += c;
	}
	
	public int count() {
		return this.count;
	}
	
	public String toString () {
		return Integer.toString(this.count);
	}
	
}
