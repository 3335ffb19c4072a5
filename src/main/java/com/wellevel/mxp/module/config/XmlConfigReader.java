package com.wellevel.mxp.module.config;

import android.content.Context;

import com.wellevel.mxp.module.util.xml.XmlResource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an XML configuration file from the assets or from a folder (XmlResource's load) and finds
 * its elements by path.
 */
public class XmlConfigReader extends XmlResource {

	public XmlConfigReader(Context context) {
		super(context);
	}

	/**
	 * Finds an element by a slash-separated path of tag names from the root, e.g. "mxp/engine".
	 *
	 * @return the first matching element, or null
	 */
	public Element findElement(String path) {
		if (document == null) {
			return null;
		}
		// An empty path or one starting with "/" has no root name to match and gives null.
		String[] names = path.split("/");
		Element element = document.getDocumentElement();
		if (!element.getTagName().equals(names[0])) {
			return null;
		}
		// Only direct children are searched, and only the first with the tag; the loop stops once
		// a level is missing.
		for (int i = 1; i < names.length && element != null; i++) {
			Element found = null;
			for (Node n = element.getFirstChild(); n != null && found == null; n = n.getNextSibling()) {
				if (n instanceof Element && ((Element) n).getTagName().equals(names[i])) {
					found = (Element) n;
				}
			}
			element = found;
		}
		return element;
	}
}
