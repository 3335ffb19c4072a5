package com.wellevel.mxp.module.config;

import android.content.Context;

import com.solvador.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an XML configuration file from the assets or from a folder and finds its elements by path.
 */
public class XmlConfigReader {
	private static final String TAG = "XmlConfigReader";
	private final Context context;
	private Document document = null;

	public XmlConfigReader(Context context) {
		this.context = context;
	}

	/**
	 * Loads dir/file, from the app's assets when fromAssets is true, else from the file system.
	 *
	 * @return true if the file was read and parsed
	 */
	public boolean load(String dir, String file, boolean fromAssets) {
		String path = (dir == null || dir.length() == 0) ? file : dir + File.separator + file;
		try (InputStream in = fromAssets ? context.getAssets().open(path) : new FileInputStream(path)) {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			return true;
		} catch (Exception e) {
			LogUtil.log(TAG, e);
			document = null;
			return false;
		}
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
		String[] names = path.split("/");
		Element element = document.getDocumentElement();
		if (!element.getTagName().equals(names[0])) {
			return null;
		}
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
