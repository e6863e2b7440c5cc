/*
 * Holds one colocation line together with the contexts found for its pair, grouped by source name.
 */
package com.selrilin.txn.rel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ColoContext {
	
	private String colo_line;
	private Map<String, Set<String>> contextMap = new HashMap<String, Set<String>>();
	
	public ColoContext (String line) {
		colo_line = line;
	}
	
	/**
	 * A context already added for the same source is dropped by that source's set.
	 */
	public void addContext(String source, String context){
		if (contextMap.containsKey(source)) {
			contextMap.get(source).add(context);
		} else {
			Set<String> set = new HashSet<String>();
			set.add(context);
			contextMap.put(source, set);
		}
	}

	public String getColoLine() {
		return colo_line;
	}

	public Map<String, Set<String>> getContextMap() {
		return contextMap;
	}

}
