/*
 * Turns mapped query concepts into recommendation text made of search links. The constructor
 * builds the link lists at once: for each MappedQueryConcept it finds the concept's parent
 * diseases and asks AttrSearchLinks for one link of a fixed relation id per disease, labelled with
 * the disease name. getRecommendations then joins the non-empty lists under fixed headings and
 * ends each link with eol.
 */
package com.selrilin.query;

import com.selrilin.query.kb.CTNode;

import java.util.ArrayList;
import java.util.List;

public class DiseaseAttrSearchRems implements SearchRems {
	protected List[] concepts;
	protected String eol;
	protected List symptom_links;
	protected List treatment_links;
	protected List dx_links;
	protected List drug_links;

	public DiseaseAttrSearchRems(List[] concepts, String eol) {
		this.concepts = concepts;
		this.eol = eol;
		createRecommendations();
	}

	public void createRecommendations() {
		try {

			// Slots 5, 4, 2 and 3 of concepts feed the symptom, dx, drug and treatment lists,
			// using relation ids 3, 4, 6 and 5. The array needs at least six slots; otherwise the
			// exception is printed and no list is built.
			if (concepts[5] != null)
				symptom_links = createSymptomLinks(concepts[5]);

			if (concepts[4] != null)
				dx_links = createAttrLinks(concepts[4],
						4);

			if (concepts[2] != null)
				drug_links = createDrugLinks( concepts[2]);
			if (concepts[3] != null)
				treatment_links = createAttrLinks( concepts[3],
						5);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public List createSymptomLinks(List syms) throws Exception{
		List links = new ArrayList();
		if (syms == null || syms.size() <= 0)
			return links;
		for( int i=0;i<syms.size(); i++){
			//symptom query concept
			if(syms.get(i) instanceof MappedQueryConcept){
				CTNode node = ((MappedQueryConcept)syms.get(i)).getConcept();
				//symptom concept
				//find parent diseases
				List ds = findParentDiseases(node);
				// A symptom with several parent diseases adds one entry for each disease that
				// yields a link.
				for(int j=0; j<ds.size(); j++){
					CTNode d = (CTNode)ds.get(j);
				    String dname = d.getConceptName();
				    //find related symptoms
				    String link = new AttrSearchLinks( d, 3).getLink();
				    if(link!=null)
				    	links.add( "for " + dname + ": " + link);
				}
				
			}
		}
		return links;
	}
	
	//find inter drugs
	public List createDrugLinks(List attrs)throws Exception {
		List links = new ArrayList();
		if(attrs==null||attrs.size()<=0)
			return links;
	    CTNode d1=null;
	    CTNode d2=null;
		for(int i=0; i<attrs.size(); i++){
			//attribute node query concept
			if(attrs.get(i) instanceof MappedQueryConcept){
				CTNode node = ((MappedQueryConcept)attrs.get(i)).getConcept();
				//attribute node
				if ( i==0)
					d1 = node;
				else if ( i==1)
					d2 = node;
				//find parent diseases
				List ds = findParentDiseases(node);
				for(int j=0; j<ds.size(); j++){
					CTNode d = (CTNode)ds.get(j);
				    String dname = d.getConceptName();
				    //find related interactions
						
				    String link = new AttrSearchLinks( d, 6).getLink();
				    if(link!=null)
				    	links.add( "for " + dname + ": " + link);
				}
			}
		}
		if ( d1!=null && d2!=null)
			links.add( "drug interaction: " );
					
		return links;	
	}
	
	//find treatment, dx, pro, side effect
	public List createAttrLinks(List attrs, int rela_id) throws Exception{
		List links = new ArrayList();
		if(attrs==null||attrs.size()<=0)
			return links;
		for(int i=0; i<attrs.size(); i++){
			//attribute node query concept
			if(attrs.get(i) instanceof MappedQueryConcept){
				CTNode node = ((MappedQueryConcept)attrs.get(i)).getConcept();
				//attribute node
					//find parent diseases
					List ds = findParentDiseases(node);
					for(int j=0; j<ds.size(); j++){
						CTNode d = (CTNode)ds.get(j);
					    String dname = d.getConceptName();
					    //find related attributes
					    String link = new AttrSearchLinks( d, rela_id).getLink();
					    if(link!=null)
					    	links.add( "for " + dname + ": " + link);
					}
			}
		}
		return links;
	}
	
	@Override
	public String getRecommendations() {
		StringBuffer sb = new StringBuffer();
		// Sections come out in the order symptoms, medications, diagnosis, treatments. Null or
		// empty lists are skipped, so with no links the result is an empty string.
		if (symptom_links != null && symptom_links.size() > 0) {
			sb.append("Check symptoms: " + linksToRems( symptom_links, eol ));
		}
		if (drug_links != null && drug_links.size() > 0) {
			sb.append("Search more medications: " + linksToRems( drug_links, eol ));
		}
		if (dx_links != null && dx_links.size() > 0) {
			sb.append("Search more diagnosis: " + linksToRems( dx_links, eol ));
		}
		if (treatment_links != null && treatment_links.size() > 0) {
			sb.append("Search more treatments: " + linksToRems( treatment_links, eol ));
		}
		return sb.toString();
	}

	private String linksToRems( List links, String eol ){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < links.size(); i++) {
			sb.append(links.get(i) + eol);
		}
		return sb.toString();
	}

	public List findParentDiseases(CTNode n) {
		List diseases = new ArrayList();
		// Relations are looked up by the string key "1001", and only nodes with class id 1 are
		// kept. A node with no such relations gives an empty list.
		List list = n
				.getRelations(String.valueOf(1001));
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				CTNode node = (CTNode) list.get(i);
				if (node.getClassId()==1){ //disease
					diseases.add(node);
				}
			}
		}
		return diseases;
	}

}
