/*
 * Base record for one dynamic update, holding a type, an action (add or del), a serialized change
 * string and a status (new or done). Static sets group the type names into synonym, term-type and
 * analyzer categories. createChange and decodeChange are empty here, so change stays unset unless
 * setChange is called or a subclass overrides them.
 */
package com.selrilin.query.kb.update;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** 
 * Base class for update records
 */
public class Update 
{		
	/**
	 * Matches a literal bar character. The backslash is needed because a bare bar is regex
	 * alternation.
	 */
	public static Pattern ptn_bar = Pattern.compile("\\|");
	
	public static final String TYPE_SYNONYM = "synonym";
	public static final String TYPE_TERMTYPE = "termtype";
	public static final String TYPE_SPELLING = "spelling";
	
	public static final String TYPE_STOPWORD = "stopword";
	public static final String TYPE_STEMMING = "stemming";
	
	public static Set<String> all_types = new HashSet<String>();
	public static Set<String> syn_types = new HashSet<String>();
	public static Set<String> term_types = new HashSet<String>();
	public static Set<String> analyzer_types = new HashSet<String>();
	
	/**
	 * all_types holds all five type names. Each one also falls into exactly one category set.
	 */
	static
	{
		all_types.add(TYPE_TERMTYPE);
		all_types.add(TYPE_SYNONYM);
		all_types.add(TYPE_SPELLING);
		all_types.add(TYPE_STOPWORD);
		all_types.add(TYPE_STEMMING);
		
		syn_types.add(TYPE_SYNONYM);
		syn_types.add(TYPE_SPELLING);
		
		term_types.add(TYPE_TERMTYPE);
		
		analyzer_types.add(TYPE_STOPWORD);
		analyzer_types.add(TYPE_STEMMING);
	}
	
	public static final String ACT_ADD = "add";
	public static final String ACT_DEL = "del";		
	
	public static final String STATUS_NEW = "new";
	public static final String STATUS_DONE = "done";
	
	//instance properties
	protected String type;	
	protected String act;
	protected String change;
	/**
	 * New records start as "new".
	 */
	protected String status = STATUS_NEW;			// new/done
		
	
	public String getType() {
		return type;
	}

	public void setType(String t) {
		this.type = t;
	}

	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}	

	public String getStatus() {
		return status;
	}

	public void setStatus(String s) {
		this.status = s;
	}

	public void createChange(){}
	
	public void decodeChange(){}

	public void setChange(String c)
	{
		change = c;
	}
	
	public String getChange()
	{
		return change;
	}
	
	@Override
	public String toString()
	{
		// If act or change is unset, the text "null" appears in its place.
		return act+" "+change+" "+status;
	}
}
