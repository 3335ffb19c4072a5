package com.solvador.configuration;

import java.util.ArrayList;

/**
 * Provides various configuration information used in the SDK.
 *
 */
public interface Configuration {

	/**
	 * Obtains the event class actually loading by the event name.
	 *
	 * @param eventName event name
	 * @return List of class names
	 */
	ArrayList<String> getEventClasses(String eventName);

	/**
	 * Obtains the engine configuration information according to the key name
	 * in the specified group.
	 *
	 * @param group group name
	 * @param name  key name
	 * @return configuration value
	 */
	String getEngineValue(String group, String name);

	/**
	 * Check for the specified group name exists in the engine configuration.
	 *
	 * @param group group name
	 * @return true if exists
	 */
	boolean hasEngine(String group);

	/**
	 * Check for the specified plugin name exists in the plugin configuration.
	 *
	 * @param plugin plugin name
	 * @return true if exists
	 */
	boolean hasPlugin(String plugin);

	/**
	 * Obtains the plugin configuration information according to the key name
	 * in the specified plugin.
	 *
	 * @param plugin plugin name
	 * @param name   key name
	 * @return configuration value
	 */
	String getPluginValue(String plugin, String name);

	/**
	 * Obtains the project configuration information.
	 *
	 * @param name keyword name
	 * @return configuration value
	 */
	String getProjectValue(String name);
}
