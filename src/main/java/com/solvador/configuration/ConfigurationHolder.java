package com.solvador.configuration;

import android.content.Context;

/**
 * Convenience class for holding the Configuration instance.
 *
 */
public final class ConfigurationHolder {

	private static Configuration instance = null;

	/**
	 * Returns the Configuration instance.
	 *
	 * @return the Configuration instance.
	 */
	public static synchronized Configuration getInstance(Context context) {
		if (ConfigurationHolder.instance == null) {
			// Built lazily on the first call and then reused; later calls ignore their context
			// argument.
			ConfigurationHolder.instance = new XmlConfiguration(context);
		}
		return ConfigurationHolder.instance;
	}
}
