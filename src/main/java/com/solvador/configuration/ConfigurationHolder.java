package com.solvador.configuration;

import android.content.Context;

/**
 * Convenience class for holding the Configuration2 instance.
 *
 */
public final class ConfigurationHolder {

	private static Configuration2 instance = null;

	/**
	 * Returns the Configuration2 instance.
	 *
	 * @return the Configuration2 instance.
	 */
	public static synchronized Configuration2 getInstance(Context context) {
		if (ConfigurationHolder.instance == null) {
			// Built lazily on the first call and then reused; later calls ignore their context
			// argument.
			ConfigurationHolder.instance = new XmlConfiguration(context);
		}
		return ConfigurationHolder.instance;
	}
}
