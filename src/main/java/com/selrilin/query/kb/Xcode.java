/*
 * Holds a code string and its integer map quality; only the constructor sets them.
 */
package com.selrilin.query.kb;

import java.io.Serializable;

/**
 * Xcode: a code with its map quality
 */
public class Xcode implements Serializable {
	static final long serialVersionUID = -1L ; 
	
	private String code ;
	private int mapQuality = 0 ;
	
	
	public Xcode ( String c, int q ) {
		this.code = c ;
		this.mapQuality = q ;
	}
	
	
	public String getCode() {
		return this.code ; 
	}
	
	
	public int getMapQuality() {
		return this.mapQuality ;
	}
	
	
	@Override
	public String toString () {
		return this.code + "|" + this.mapQuality ;
	}
	
}
