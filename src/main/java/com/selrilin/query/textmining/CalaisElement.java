package com.selrilin.query.textmining;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity, fact or event found by Calais: its id, type, properties, instances in the text and
 * relevance.
 */
public class CalaisElement {

	private String id;
	private String type;
	private float relevance;
	private Map<String, String> properties = new HashMap<String, String>();
	private List<CalaisInstance> instances = new ArrayList<CalaisInstance>();

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setRelevance(float relevance) {
		this.relevance = relevance;
	}

	/**
	 * Later values replace earlier ones under the same key.
	 */
	public void addProperties(Map<String, String> props) {
		properties.putAll(props);
	}

	/**
	 * The element's own map, so changes made through it are kept.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	public void addInstance(CalaisInstance inst) {
		instances.add(inst);
	}

	/**
	 * The name is read from the "name" property and prints as null when absent; relevance is 0
	 * until set.
	 */
	public String profile() {
		return "id=" + id + " name=" + properties.get("name") + " relevance=" + relevance
				+ " properties=" + properties + " instances=" + instances;
	}
}
