/*
 * Carries a list of Update objects and a message. Both start empty, and setList keeps the given
 * list object itself rather than a copy.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.kb.update.Update;

import java.util.ArrayList;
import java.util.List;

public class UpdateBean {
	
	public static String BEAN_NAME = "update-bean";
	
	private List<Update> list = new ArrayList<Update>();
	
	private String message = "";
	
	public void setList(List<Update> l) {
		list = l;
	}
	
	public List<Update> getList() {
		return list;
	}
	
	public void setMessage(String m) {
		message = m;
	}
	
	public String getMessage() {
		return message;
	}
}
