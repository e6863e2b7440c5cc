/*
 * Base of every rule condition: datatype selects which kind of value a subclass accepts, and stays
 * 0 until setDatatype is called.
 */
package com.selrilin.cre.cond;

import org.apache.log4j.Logger;

public abstract class Condition {
	protected static final Logger LOGGER = Logger.getLogger(Condition.class);
	// 1 = number, 2 = string, 3 = boolean, 4 = date
	protected int datatype;
	

	public void setDatatype(int dt){
		datatype =dt;
	}
	
	public int getDatatype()
	{
		return datatype;
	}
	
	/**
	 * Each subclass here returns false on a datatype mismatch and catches its own exceptions as
	 * false.
	 */
	public abstract boolean isTrue(Object obj);
	
}
