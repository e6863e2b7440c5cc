package com.selrilin.query;

/**
 * map query to concept
 */
public class MappedQuery {

	// original query
	protected String query = "";

	// token count
	protected int token_count;

	// name of the concept
	protected String name = "";

	// id of semantic type
	protected int sty_id;

	// name of semantic type
	protected String sty_name = "";

	// id of its class
	protected int cla_id;

	// name of its class
	protected String cla_name = "";

	/**
	 * Every field keeps its default: empty strings, and 0 for the ids and token count.
	 */
	public MappedQuery() {
	}

	/**
	 * Token count and ids stay 0 with this constructor.
	 */
	public MappedQuery(String q, String n, String t, String c) {
		query = q;
		name = n;
		sty_name = t;
		cla_name = c;
	}

	public String getQuery() {
		return query;
	}

	public String getName() {
		return name;
	}

	public int getTokenCount() {
		return token_count;
	}

	public String getSemanticTypeName() {
		return sty_name;
	}

	public String getSemanticClassName() {
		return cla_name;
	}

	public String toString() {
		return query + "|" + name + "|" + sty_name + "|" + cla_name;
	}

	public String toString(String sep) {
		return query + sep + name + sep + sty_name + sep + cla_name;
	}
}
