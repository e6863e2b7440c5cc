package com.selrilin.query.textmining;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the categories of a zemanta.suggest response (format=xml):
 * rsp/categories/category with name, confidence and categorization (DMOZ).
 */
public class ZemantaParser {
	public static final Logger LOG = Logger.getLogger(ZemantaParser.class);

	/**
	 * Returns the categories, highest confidence first; empty when there is no document.
	 */
	public List<CatScore> getCategories(Document doc) {
		List<CatScore> list = new ArrayList<CatScore>();
		if (doc == null) {
			return list;
		}
		NodeList cats = doc.getElementsByTagNameNS("*", "category");
		for (int i = 0; i < cats.getLength(); i++) {
			Element cat = (Element) cats.item(i);
			String name = childText(cat, "name");
			String conf = childText(cat, "confidence");
			// A category without a name or a confidence is skipped. A confidence that is not a
			// number throws NumberFormatException out of getCategories.
			if (name != null && conf != null) {
				list.add(new CatScore(name, Double.parseDouble(conf)));
			}
		}
		Collections.sort(list);
		LOG.debug("categories: " + list);
		return list;
	}

	/**
	 * The first descendant with that tag in any namespace, not only a direct child, trimmed; null
	 * when there is none.
	 */
	private String childText(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagNameNS("*", tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
