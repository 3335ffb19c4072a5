/*
 * Reads hybridapp.xml once, in the constructor, into nested string-keyed maps and answers the
 * Configuration lookups from them. The constructor parses the mxp/engine, mxp/plugins,
 * mxp/securities and mxp/project sections, each into its own map, and then derives the event
 * listener table from the plugin map, so the plugins must be parsed before that step. Each named
 * group passes through parseConfigElement, which merges the group's child values, its
 * configuration block and an android platform block into one flat map. After construction the
 * getters only read these maps; a section that failed to load or is absent stays null, and its
 * getters fall back to "" or false.
 */
package com.solvador.configuration;

import android.content.Context;

import com.wellevel.mxp.module.config.XmlConfigReader;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration builder class for parsing and caching a hybridapp.xml configuration file.
 *
 */
public final class XmlConfiguration implements Configuration {
	private final String TAG = "MXPConfigurationBuilderNew";
	/**
	 * Keyed by the text of each engine group's name or id child; each value is that group's
	 * flattened map.
	 */
	private HashMap<String, Object> engineConfig = null;
	/**
	 * Holds at most the keys listener, logger and hybrid, each mapping plugin names to their
	 * flattened maps.
	 */
	private HashMap<String, Object> pluginConfig = null;
	private HashMap<String, Object> securityConfig = null;
	private HashMap<String, Object> projectConfig = null;
	/**
	 * Maps an event name to its enabled plugin maps sorted by priority; the maps are the same
	 * objects held in pluginConfig.
	 */
	private HashMap<String, ArrayList<HashMap<String, Object>>> eventListeners = null;
	private Context context;

	private XmlConfigReader configReader = null;
	private boolean loaded = false;

	/**
	 * Load and cache the configuration file.
	 *
	 * @param context Context of android
	 */
	public XmlConfiguration(Context context) {
		configReader = new XmlConfigReader(context);
		// When loading fails, every section below stays null and the failure is only logged.
		loaded = configReader.load("", "hybridapp.xml", true);
		this.context = context;

		// parse the engine configuration
		HashMap<String, Object> engine = null;
		if (loaded) {
			Element element = configReader.findElement("mxp/engine");
			if (element != null) {
				engine = new HashMap<String, Object>();
				// Children without a name or id child are skipped; a repeated name replaces the
				// earlier group.
				for (Element child : getChildElements(element)) {
					String name = getElementName(child);
					if (name == null) {
						continue;
					}
					engine.put(name, parseConfigElement(child));
				}
			}
		} else {
			LogUtil.log(TAG, "fail to load xml file : hybridapp.xml");
		}
		this.engineConfig = engine;

		// parse plugin configuration
		HashMap<String, Object> plugins = null;
		if (loaded) {
			Element element = configReader.findElement("mxp/plugins");
			if (element != null) {
				plugins = new HashMap<String, Object>();
				for (Element child : getChildElements(element)) {
					String tagName = child.getTagName();
					// Only these three tags are kept; a repeated tag replaces the earlier group
					// with the same tag.
					if (tagName.equals("listener")) {
						plugins.put(tagName, parsePluginElement(child));
					} else if (tagName.equals("logger")) {
						plugins.put(tagName, parsePluginElement(child));
					} else if (tagName.equals("hybrid")) {
						plugins.put(tagName, parsePluginElement(child));
					}
				}
			}
		} else {
			LogUtil.log(TAG, "fail to load xml file : hybridapp.xml");
		}

		this.pluginConfig = plugins;

		//Get the security
		HashMap<String, Object> security = null;
		if (loaded) {
			Element element = configReader.findElement("mxp/securities");
			if (element != null) {
				security = new HashMap<String, Object>();
				// One map is shared by all devicePolicies elements, so their devices merge and a
				// later device name or type replaces an earlier one.
				HashMap<String, Object> devicePolicies = new HashMap<String, Object>();
				for (Element child : getChildElements(element)) {
					String tagName = child.getTagName();
					if (tagName.equals("devicePolicies")) {
						String type = "";
						if (child.hasAttribute("type")) {
							type = child.getAttribute("type");
						}
						for (Element device : getChildElements(child)) {
							String name = getElementName(device);
							if (name == null) {
								continue;
							}
							devicePolicies.put(name, parseConfigElement(device));
							// The type is stored only after a named device, so a block with no
							// named device records no type.
							if (!"".equals(type)) {
								devicePolicies.put("type", type);
							}
						}
						security.put(tagName, devicePolicies);
					}
				}
			}
		} else {
			LogUtil.log(TAG, "fail to load xml file : hybridapp.xml");
		}

		this.securityConfig = security;

		//Get the project
		HashMap<String, Object> project = null;
		if (loaded) {
			Element element = configReader.findElement("mxp/project");
			if (element != null) {
				project = parseProject(element);
			}
		} else {
			LogUtil.log(TAG, "fail to load xml file : hybridapp.xml");
		}

		this.projectConfig = project;

		// Initialize the event.
		HashMap<String, Object> pcfg = this.pluginConfig != null ? this.pluginConfig : new HashMap<String, Object>();
		HashMap<String, ArrayList<HashMap<String, Object>>> eventListeners = new HashMap<String, ArrayList<HashMap<String, Object>>>();
		// A missing or unloaded "mxp/plugins" section registers no event listeners.
		for (String type : pcfg.keySet()) {
			HashMap<String, Object> configs = (HashMap<String, Object>) pcfg.get(type);
			for (String name : configs.keySet()) {
				HashMap<String, Object> config = (HashMap<String, Object>) configs.get(name);
				boolean enabled = true;
				// Listener and hybrid plugins without an event are left out; loggers are kept even
				// without one.
				if ((!config.containsKey("event")) && (!"logger".equals(type))) {
					continue;
				}
				if (config.containsKey("enable")) {
					Object enable = config.get("enable");
					if (enable instanceof HashMap) {
						// a nested "enable" element counts as disabled
						enabled = false;
					} else {
						// Boolean.parseBoolean gives true only for "true" in any letter case, so
						// "yes", "1" or an empty value disables the plugin.
						enabled = Boolean.parseBoolean((String) enable);
					}
				}
				if (enabled == false) {
					continue;
				}
				String event = "";
				// A logger is always filed under "log", even if its config names another event.
				if ("logger".equals(type)) {
					event = "log";
				} else {
					event = (String) config.get("event");
				}

				if (eventListeners.containsKey(event)) {
					ArrayList<HashMap<String, Object>> listeners = eventListeners.get(event);
					listeners.add(config);
					eventListeners.put(event, listeners);
				} else {
					ArrayList<HashMap<String, Object>> listeners = new ArrayList<HashMap<String, Object>>();
					listeners.add(config);
					eventListeners.put(event, listeners);
				}
			}
		}
		// Priorities compare as numbers: "9" sorts before "10". A missing priority becomes
		// "999999999999", which places it after the others.
		Comparator<HashMap<String, Object>> comparator = new Comparator<HashMap<String, Object>>() {

			@Override
			public int compare(HashMap<String, Object> hashmap1, HashMap<String, Object> hashmap2) {
				String priority1 = "999999999999";
				String priority2 = "999999999999";
				if (hashmap1.containsKey("priority")) {
					priority1 = (String) hashmap1.get("priority");
				}

				if (hashmap2.containsKey("priority")) {
					priority2 = (String) hashmap2.get("priority");
				}

				// A priority that is not a whole number makes Long.valueOf throw
				// NumberFormatException, which escapes the constructor.
				return Long.valueOf(priority1).compareTo(Long.valueOf(priority2));
			}
		};
		for (String key : eventListeners.keySet()) {
			ArrayList<HashMap<String, Object>> listeners = eventListeners.get(key);
			// Collections.sort is stable, so listeners with equal priority keep the HashMap
			// iteration order gathered above, not file order.
			Collections.sort(listeners, comparator);
			eventListeners.put(key, listeners);
		}

		this.eventListeners = eventListeners;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList<String> getEventClasses(String event) {
		ArrayList<HashMap<String, Object>> events = null;

		if (this.eventListeners.containsKey(event)) {
			events = this.eventListeners.get(event);
		}

		ArrayList<String> classNames = new ArrayList<String>();
		// An event with no listeners gives null rather than an empty list; entries without a class
		// are skipped and names are trimmed.
		if (events == null) {
			return null;
		}

		int length = events.size();
		for (int i = 0; i < length; i++) {
			HashMap<String, Object> hashmap = events.get(i);
			if (hashmap.containsKey("class")) {
				String name = (String) hashmap.get("class");
				classNames.add(name.trim());
			}
		}
		return classNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEngineValue(String group, String name) {
		String value = "";

		if (this.engineConfig == null) {
			return value;
		}

		if (this.engineConfig.containsKey(group)) {
			// The group map also holds the group's own name or id entry, so asking for "name"
			// returns it.
			HashMap<String, Object> keys = (HashMap<String, Object>) this.engineConfig.get(group);
			if (keys.containsKey(name)) {
				value = (String) keys.get(name);
			}
		}

		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasEngine(String group) {

		if (this.engineConfig == null) {
			return false;
		}

		return this.engineConfig.containsKey(group);
	}

	@Override
	public boolean hasPlugin(String plugin) {
		if (this.pluginConfig == null) {
			return false;
		}

		// A plugin group missing from the file holds no plugins.
		HashMap<String, Object> logger = (HashMap<String, Object>) this.pluginConfig.get("logger");
		HashMap<String, Object> listener = (HashMap<String, Object>) this.pluginConfig.get("listener");
		HashMap<String, Object> hybrid = (HashMap<String, Object>) this.pluginConfig.get("hybrid");

		return ((logger != null && logger.containsKey(plugin)) || (listener != null && listener.containsKey(plugin))
				|| (hybrid != null && hybrid.containsKey(plugin)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPluginValue(String plugin, String name) {
		String value = "";

		if (this.pluginConfig == null) {
			return value;
		}

		HashMap<String, Object> logger = (HashMap<String, Object>) this.pluginConfig.get("logger");
		HashMap<String, Object> listener = (HashMap<String, Object>) this.pluginConfig.get("listener");
		HashMap<String, Object> hybrid = (HashMap<String, Object>) this.pluginConfig.get("hybrid");

		Object val = "";

		// Groups are checked as logger, listener, then hybrid, and a later match overwrites, so a
		// name present in hybrid wins; a found plugin lacking the key yields null and so returns
		// "".
		if (logger != null && logger.containsKey(plugin)) {
			val = ((HashMap<String, Object>) logger.get(plugin)).get(name);
		}
		if (listener != null && listener.containsKey(plugin)) {
			val = ((HashMap<String, Object>) listener.get(plugin)).get(name);
		}
		if (hybrid != null && hybrid.containsKey(plugin)) {
			val = ((HashMap<String, Object>) hybrid.get(plugin)).get(name);
		}

		// A nested element comes back as the map's toString text, for example {a=1, conf={}}.
		if (val instanceof HashMap) {
			HashMap<String, Object> arg = (HashMap<String, Object>) val;
			value = arg.toString();
		} else if (val instanceof String) {
			value = (String) val;
		}
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProjectValue(String name) {
		String value = "";

		if (this.projectConfig == null) {
			return value;
		}

		if (this.projectConfig.containsKey(name)) {
			value = (String) this.projectConfig.get(name);
		}
		return value;
	}

	private HashMap<String, Object> parsePluginElement(Element tag) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		for (Element child : getChildElements(tag)) {
			String name = getElementName(child);
			String event = "";
			String priority = "";
			if (child.hasAttribute("event")) {
				event = child.getAttribute("event");
			}
			if (child.hasAttribute("priority")) {
				priority = child.getAttribute("priority");
			}
			if (name == null) {
				continue;
			}
			HashMap<String, Object> confMap = parseConfigElement(child);
			// Non-empty event and priority attributes replace any event or priority child values
			// with the same key.
			if (!"".equals(event)) {
				confMap.put("event", event);
			}
			if (!"".equals(priority)) {
				confMap.put("priority", priority);
			}
			hashMap.put(name, confMap);
		}
		return hashMap;

	}

	/**
	 * Merges the project's leaf values and its android platform values into one flat map.
	 */
	private HashMap<String, Object> parseProject(Element element) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		for (Element child : getChildElements(element)) {
			if (child.getTagName().equals("platforms")) {
				// The first platforms child ends the scan, so siblings after it are not read.
				hashMap.putAll(parseProject(child));
				break;
			} else if (child.getTagName().equals("platform")) {
				// Only a platform whose name attribute is exactly "android" contributes; others
				// are dropped.
				if (isAndroidElement(child)) {
					hashMap.putAll(parseConfigElement(child));
				}
			} else {
				hashMap.putAll(parseConfigElement(child));
			}
		}
		return hashMap;
	}

	/**
	 * True when a direct child element has name="android"; the first platforms child alone decides
	 * the result, so later siblings are not checked.
	 */
	private boolean hasAndroidPlatform(Element element) {
		NodeList childNodes = element.getChildNodes();
		int length = childNodes.getLength();
		for (int i = 0; i < length; i++) {
			Node childNode = childNodes.item(i);
			if (childNode instanceof Element) {
				Element elem = (Element) childNode;
				if (elem.getNodeName().equals("platforms")) {
					return this.hasAndroidPlatform(elem);
				} else {
					if (elem.hasAttribute("name") && elem.getAttribute("name").equals("android")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isAndroidElement(Element el) {
		if (el.hasAttribute("name") && el.getAttribute("name").equals("android")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the untrimmed text of the first name or id child, or null when there is none.
	 */
	private String getElementName(Element tag) {
		String name = null;
		for (Element child : getChildElements(tag)) {
			String childNodeName = child.getTagName();
			String value = child.getTextContent();
			if (childNodeName.equals("name") || childNodeName.equals("id")) {
				name = value;
				break;
			}
		}
		return name;
	}

	/**
	 * Flattens an element: its own child values, its configuration entries, and an android
	 * platform's values and configuration, which override the general ones; direct child values
	 * win over configuration entries.
	 */
	private HashMap<String, Object> parseConfigElement(Element element) {
		HashMap<String, Object> elementMap = this.parseElementMap(element);
		HashMap<String, Object> confMap = null;
		HashMap<String, Object> androidConf = null;
		HashMap<String, Object> defaultConf = null;
		boolean hasAndroidConfig = this.hasAndroidPlatform(element);
		if (hasAndroidConfig) {
			defaultConf = this.findAndroidConfig(element);
		}
		if (defaultConf != null) {
			if (elementMap.size() == 0) {
				androidConf = (HashMap<String, Object>) defaultConf.get("conf");
				elementMap = null;
			} else {
				// Example: with name p, timeout 5, configuration a=1 and an android platform
				// holding timeout 9 and configuration a=2, b=3, elementMap starts as {name=p,
				// timeout=5}, confMap becomes {a=2, b=3}, defaultConf sets timeout=9, and the loop
				// below adds a and b, giving {name=p, timeout=9, a=2, b=3}.
				androidConf = (HashMap<String, Object>) defaultConf.remove("conf");
				confMap = (HashMap<String, Object>) elementMap.remove("conf");
				if (confMap != null) {
					confMap.putAll(androidConf);
				}
				elementMap.putAll(defaultConf);
			}
		} else {
			// Without an android block, only the general configuration entries are folded in.
			confMap = (HashMap<String, Object>) elementMap.remove("conf");
		}

		if (confMap != null) {
			for (String key : confMap.keySet()) {
				// Keys already set by child elements or the android block are kept; configuration
				// entries only fill gaps.
				if (!elementMap.containsKey(key)) {
					elementMap.put(key, confMap.get(key));
				}
			}
		}
		return elementMap;
	}

	/**
	 * Leaf elements map their tag to their text; elements with children recurse, so nested groups
	 * become nested maps. Every returned map, nested ones included, carries a "conf" entry, empty
	 * when no configuration child exists.
	 */
	private HashMap<String, Object> parseElementMap(Element element) {
		HashMap<String, Object> elementMap = new HashMap<String, Object>();
		HashMap<String, Object> confMap = new HashMap<String, Object>();
		Element[] childs = getChildElements(element);
		if (childs.length == 0) {
			elementMap.put(element.getTagName(), element.getTextContent());
		} else {
			for (Element child : childs) {
				String tagName = child.getTagName();
				// Platform blocks are skipped here and read by findAndroidConfig instead.
				if (tagName.equals("platforms") || tagName.equals("platform")) {
					continue;
				} else if (tagName.equals("configuration")) {
					confMap.putAll(nodeListToMap(child.getChildNodes()));
				} else {
					if (hasChildElements(child)) {
						elementMap.put(tagName, this.parseElementMap(child));
					} else {
						elementMap.put(tagName, child.getTextContent());
					}
				}
			}
		}

		elementMap.put("conf", confMap);
		return elementMap;
	}

	/**
	 * Returns null when no android platform element is found.
	 */
	private HashMap<String, Object> findAndroidConfig(Element element) {
		Element[] childs = getChildElements(element);
		HashMap<String, Object> confMap = new HashMap<String, Object>();
		// Leaf children's text is collected until a platforms child, whose own search replaces the
		// result, or an android element with children, whose parsed map is added and returned; the
		// leaf values then override general values in parseConfigElement.
		for (Element child : childs) {
			Element[] subChilds = getChildElements(child);
			if (subChilds.length == 0) {
				confMap.put(child.getTagName(), child.getTextContent());
			} else if (child.getTagName().equals("platforms")) {
				return this.findAndroidConfig(child);
			} else if (isAndroidElement(child)) {
				confMap.putAll(this.parseElementMap(child));
				return confMap;
			}
		}
		return null;
	}

	/**
	 * Keeps only element nodes, in document order, dropping text and comment nodes.
	 */
	private static Element[] getChildElements(Element element) {
		ArrayList<Element> childList = new ArrayList<Element>();
		NodeList childNodes = element.getChildNodes();
		int length = childNodes.getLength();
		for (int i = 0; i < length; i++) {
			Node childNode = childNodes.item(i);
			if (childNode instanceof Element) {
				childList.add((Element) childNode);
			}
		}
		return childList.toArray(new Element[childList.size()]);
	}

	private static boolean hasChildElements(Element element) {
		boolean has = false;
		NodeList childNodes = element.getChildNodes();
		int length = childNodes.getLength();
		for (int i = 0; i < length; i++) {
			Node childNode = childNodes.item(i);
			if (childNode instanceof Element) {
				has = true;
				break;
			}
		}
		return has;
	}

	private static HashMap<String, Object> nodeListToMap(NodeList childNodes) {
		HashMap<String, Object> map = new HashMap<String, Object>();

		try {
			int count = childNodes.getLength();
			Node child = null;
			for (int i = 0; i < count; i++) {
				child = childNodes.item(i);
				// Each remaining child maps its node name to its full text content, so nested
				// elements collapse into joined text and a repeated name keeps the last value.
				if ((child.getNodeType() == Node.TEXT_NODE) || (child.getNodeType() == Node.COMMENT_NODE)) {
					continue;
				}
				String key = child.getNodeName();
				String value = child.getTextContent();
				map.put(key, value);
			}
		} catch (Exception e) {
			// On an exception it is reported and the entries gathered so far are returned.
			MXPReportHandler.getInstance().reportException(e);
		}

		return map;
	}
}
