/*
 * Groups parsed elements by type for reporting. addElement appends each element to the list for
 * its type and counts it; toString reports the category and the count, and profile prints one
 * block per type, each followed by one profile line per element.
 */
package com.selrilin.query.textmining;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Document representation
 */
public class CalaisResult {

	private String doccategory;
	/**
	 * HashMap accepts a null key, so untyped elements share one list, which profile prints as
	 * "element type=null".
	 */
	private Map<String, List<CalaisElement>> typeElemMap = new HashMap<String, List<CalaisElement>>();
	private int elemCount;
	
	public String getDocumentCategory() {
		return doccategory;
	}

	public void setDocumentCategory(String c) {
		doccategory = c;
	}
	
	public Map<String, List<CalaisElement>> getElementMap() {
		return typeElemMap;
	}
	
	public void addElement(CalaisElement elem) {
		String type = elem.getType();
		if (typeElemMap.containsKey(type)) {
			typeElemMap.get(type).add(elem);
		} else {
			List<CalaisElement> list = new ArrayList<CalaisElement>();
			list.add(elem);
			typeElemMap.put(type, list);
		}
		// Counts calls, not distinct elements, so adding the same element twice counts it twice.
		elemCount++;
	}
	
	public String toString() {
		return "docCat=" + doccategory + " elements=" + elemCount;
	}
	
	public String profile() {
		StringBuffer sb = new StringBuffer();
		sb.append("document category=" + doccategory + "\n");
		// Types come out in hash map iteration order, not in the order they were added.
		for (String type: typeElemMap.keySet()) {
			sb.append("element type=" + type + "\n");
			List<CalaisElement> list = typeElemMap.get(type);
			for (CalaisElement elem: list) {
				sb.append(" " + elem.profile() + "\n");
			}
		}
		return sb.toString();
	}
}
