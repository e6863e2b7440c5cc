/*
 * Turns an RDF/XML response into a CalaisResult. parseRdf reads the stream into a Jena model and
 * walks every subject. For each subject it flattens the statements into a map from predicate local
 * name to either the object's local name or its literal text, then dispatches on the "type" entry.
 * Instance and relevance records attach to the element named by their "subject" property, a
 * category record sets the document category, document-info records are dropped, and every other
 * subject becomes an element keyed by its local name. Element state accumulates across parse calls
 * on one parser, and getResult packs whatever has been collected so far.
 */
package com.selrilin.query.textmining;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.FileManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Parse Calais RDF results
 */
public class CalaisParser {
	
	public static final Logger LOG = Logger.getLogger(CalaisParser.class);
	
	private String docCategory;
	/**
	 * Keyed by subject local name and shared by all three add methods, so instance, relevance and
	 * plain element records for one id merge into a single CalaisElement whatever order the model
	 * lists them in.
	 */
	private Map<String, CalaisElement> elemMap = new HashMap<String, CalaisElement>();
		
	public CalaisParser() {
	}
	
	/**
	 * Parse Calais RDF output file 
	 * @param file
	 */
	public void parseRdfFile(String file) {
		InputStream in = FileManager.get().open(file);
		if (in == null) {
			LOG.debug("file not found: " + file);
		}
		parseRdf(in);
	}
	
	public void parseRdf(InputStream in) {
		try {
			Model model = ModelFactory.createDefaultModel( ) ;
			model.read( in, "");
			if (LOG.isTraceEnabled()) {
				model.write(System.out);
			}
			// Ids are replaced only after the whole model has been walked, because a referenced
			// element may be listed after the element that refers to it.
			parseRdfModel(model);			
			replaceElementIds();
		} catch (Exception e) {
			LOG.error("faile to parse rdf; " + e, e);
		}
	}
	
	public CalaisResult getResult() {
		CalaisResult doc = new CalaisResult();
		doc.setDocumentCategory(docCategory);
		// Each id gives one element; the order follows hash map iteration, not document order.
		for (String id : elemMap.keySet()) {
			doc.addElement(elemMap.get(id));
		}
		return doc;
	}
	
	private void parseRdfModel(Model model) {
		try {	
			ResIterator ress = model.listSubjects();
			while (ress.hasNext()) {
				Resource res = ress.nextResource();
				String uri = res.getURI();
				String id = res.getLocalName();
				
				Map<String, String> props = new HashMap<String, String>();
				String type = null;
				StmtIterator stmts = res.listProperties();
				while (stmts.hasNext()) {
					Statement stmt = stmts.nextStatement();
		
					// Only the local name is kept, so predicates in different namespaces with the
					// same local name overwrite each other in props, and the last statement seen
					// wins.
					String key = stmt.getPredicate().getLocalName();	
					String value = null;
					RDFNode node = stmt.getObject();
					// Reducing resource objects to their local name is what lets "subject" values
					// match elemMap keys and lets replaceElementIds recognise references.
					if (node.isResource()) {
						value = ((Resource) node).getLocalName();
					} else {
						value = node.toString();
					}
					props.put(key, value);
					
					// If a subject has several type statements, the last one iterated decides the
					// dispatch below.
					if (key.equals("type")) {
						type = value;
					}	
				}
				
				// dispatch on the resource type
				if ("InstanceInfo".equals(type)) {
					addInstance(uri, props);
				} else if ("RelevanceInfo".equals(type)) {
					addRelevance(uri, props);
				} else if ("DocCat".equals(type)) {
					docCategory = props.get("category");
				} else if ("DocInfo".equals(type) || "DocInfoMeta".equals(type)) {
					// document info is ignored
				} else {
					// A subject with no type statement reaches here with a null type and is stored
					// as an element.
					addElement(id, type, props);
				}
				
			}
		} catch (Exception e) {
			// Logged only at debug level; the walk stops, but elements added before the failure
			// remain.
			LOG.debug(e, e);
		}
	}

	private void addElement(String id, String type, Map<String, String> properties) {
		try {
			CalaisElement elem = null;
			// A typeless placeholder may already exist from an instance or relevance record seen
			// earlier; it keeps its instances and gains its type and properties here.
			if (elemMap.containsKey(id)) {
				elem = elemMap.get(id);
			} else {
				elem = new CalaisElement();
				elem.setId(id);
				elemMap.put(id, elem);
			}
			elem.setType(type);
			elem.addProperties(properties);
		} catch (Exception e) {
			LOG.debug("faile to add element: " + id, e);
		}
	}
	
	private void addInstance(String uri, Map<String, String> properties) {
		try {
			// The subject value is the referenced element's local name, which is the same key that
			// addElement uses.
			String id = properties.get("subject");
			CalaisInstance inst = new CalaisInstance();
			inst.setElementId(id);
			inst.setDetection(properties.get("detection"));
			// A missing or non-numeric length or offset throws before anything is stored, so the
			// whole instance is logged and skipped.
			inst.setLength(Integer.parseInt(properties.get("length")));
			inst.setOffset(Integer.parseInt(properties.get("offset")));
			inst.setText(properties.get("exact"));
			
			CalaisElement elem = elemMap.get(id);
			// The instance can arrive before its element, so a typeless placeholder is created;
			// addElement fills in the type later.
			if (elem == null) {
				elem = new CalaisElement();
				elem.setId(id);
				elemMap.put(id, elem);
			}
			elem.addInstance(inst);
			
		} catch (Exception e) {
			LOG.error("failed to add instance: " + uri, e);
		}
	}
	
	private void addRelevance(String uri, Map<String, String> properties) {
		try {
			String id = properties.get("subject");
			CalaisElement elem = elemMap.get(id);
			if (elem == null) {
				elem = new CalaisElement();
				elem.setId(id);
				elemMap.put(id, elem);
			}
			// The placeholder is already in the map, so a missing or non-numeric relevance leaves
			// a typeless element behind after the error is logged.
			elem.setRelevance(Float.parseFloat(properties.get("relevance")));			
		} catch (Exception e) {
			LOG.error("failed to add relevance: " + uri, e);
		}
	}
	
	/**
	 * Rewrites, for every element, each property value that exactly equals another element's id
	 * into that element's "name" property.
	 */
	private void replaceElementIds() {		
		for (CalaisElement elem : elemMap.values()) {
			Map<String, String> properties = elem.getProperties();
			for (String key: properties.keySet()) {
				String value = properties.get(key);
				// Example: property "company" = "x1", where element "x1" has name "Foo", becomes
				// "company" = "Foo".
				if (elemMap.containsKey(value)) {
					CalaisElement e = elemMap.get(value);
					// replace element id in properties with element name
					if (e.getProperties().containsKey("name")) {
						// A referenced element without a "name" leaves the raw id in place.
						properties.put(key, e.getProperties().get("name"));
					}
				}
			}
		}
	}
	
	public static void main (String[] args) {
		String usage = "CalaisParser response-file ";	
		
		try {
			CalaisParser parser = new CalaisParser();
			// With no argument, args[0] throws, and the exception is logged together with the
			// usage text.
			parser.parseRdfFile(args[0]);
			System.out.println(parser.getResult().profile());
			
		} catch (Exception e) {
			LOG.error(usage, e);
		}
	}

}
