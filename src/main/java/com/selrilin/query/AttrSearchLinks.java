/*
 * Builds an HTML fragment of search links from one concept's relations of a given id. The fragment
 * is computed once in the constructor and read through getLink. Relation id 3 gets a single
 * symptom-search link that lists all related names, and any other id gets one search link per
 * related concept. The link is null when the concept has no such relations or when building it
 * throws.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTNode;

import java.net.URLEncoder;
import java.util.List;

public class AttrSearchLinks {
	private CTNode class_obj;
	private int rela;
	private String link;
	public AttrSearchLinks(CTNode clas, int attr){
		class_obj=clas;
		rela=attr;
		createAttributeLink();
	}
	public String getLink(){
		return link;
	}
	public void createAttributeLink(){
		try{
		if(rela==3){
			link=createSymptomLink(rela);
		} else {
			link=createAttributeLink(rela);
		}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	public String createAttributeLink( int id) throws Exception{
		List nodes = class_obj.getRelations(id);
		if ( nodes==null || nodes.size() <=0)
			return null;
		StringBuffer link = new StringBuffer();
		for( int i=0; i<nodes.size(); i++){
			String name = ((CTNode)nodes.get(i)).getConceptName();
			link.append("<a href=\"/search?q1=" + URLEncoder.encode( (class_obj.getConceptName() +" " + name), "UTF-8") + "\">" + name +"</a> , ");
		}
		return link.toString();
	}
	
	public String createSymptomLink( int id) throws Exception{
		String link=null;
		List syms = class_obj.getRelations( 3);
		if ( syms==null || syms.size() <=0)
			return null;
		
		StringBuffer params= new StringBuffer();
		StringBuffer anchor = new StringBuffer();
		for( int i=0; i<syms.size(); i++){
			String name = ((CTNode)syms.get(i)).getConceptName();
			params.append("&state=" + URLEncoder.encode( (name), "UTF-8"));
			// Names are added while the text is under 100 characters, so the last name added can
			// push it past 100.
			if ( anchor.length()<100)
				anchor.append( name + ", ");
		}
		link = "<a href=\"/symptomsearch?" +  params.toString() + "\">" + anchor +  "</a>";
		return link;
	}		
	
	
}
