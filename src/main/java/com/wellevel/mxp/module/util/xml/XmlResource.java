package com.wellevel.mxp.module.util.xml;

import android.content.Context;

import com.solvador.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An XML file (messages, or the configuration read by XmlConfigReader), from the assets or from a
 * folder, read by slash-separated paths of tag names ("Root/M0100/Birth"; the root may be left out).
 */
public class XmlResource {
	private static final String TAG = "XmlResource";
	private final Context context;
	protected Document document = null;

	public XmlResource(Context context) {
		this.context = context;
	}

	/**
	 * Loads dir/file, from the app's assets when fromAssets is true, else from the file system.
	 *
	 * @return true if the file was read and parsed
	 */
	public boolean load(String dir, String file, boolean fromAssets) {
		// A null or empty dir reads file alone, with no separator in front.
		String path = (dir == null || dir.length() == 0) ? file : dir + File.separator + file;
		try (InputStream in = fromAssets ? context.getAssets().open(path) : new FileInputStream(path)) {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			return true;
		} catch (Exception e) {
			LogUtil.log(TAG, e);
			// Cleared on failure so later reads answer null instead of the previous file's
			// content.
			document = null;
			return false;
		}
	}

	public String getRootName() {
		return document == null ? null : document.getDocumentElement().getNodeName();
	}

	/**
	 * @return the first element at path, or null
	 */
	public Node getNode(String path) {
		if (document == null) {
			return null;
		}
		try {
			// A new XPath per call; XPath objects are not thread-safe.
			XPath xpath = XPathFactory.newInstance().newXPath();
			Node node = (Node) xpath.evaluate(path, document, XPathConstants.NODE);
			// Tried first from the document, where the path must name the root, then from the root
			// element, so "Root/M0100/Birth" and "M0100/Birth" both find the node.
			return node != null ? node : (Node) xpath.evaluate(path, document.getDocumentElement(), XPathConstants.NODE);
		} catch (Exception e) {
			// not a path of tag names
			LogUtil.log(TAG, e);
			return null;
		}
	}

	/**
	 * @return the text of the &lt;message&gt; right under path, or null
	 */
	public String getValue(String path) {
		// The text lives in a child element named message, e.g. "M0100/Birth" reads
		// "M0100/Birth/message".
		Node node = getNode(path + "/message");
		return node == null ? null : node.getTextContent();
	}
}
