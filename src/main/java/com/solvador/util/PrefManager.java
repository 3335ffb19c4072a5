package com.solvador.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PrefManager {

	/**
	 * Enum names are used as preference keys, so renaming a constant orphans the stored value.
	 */
	public enum PatchKey {
		appVersion,
		currentPatchVersion,
		tempAppVersion,
		appBuildtime
	}

	public enum SecurityKey {
		deviceKey
    }

    public enum WebViewGPUCache {
        deleteGPUCache
    }

	private Context context = null;
	private static PrefManager instance = null;

	/**
	 * Singleton method.
	 */
    public static PrefManager getInstance(Context context) {
        synchronized (PrefManager.class){
            if(instance == null){
                // Application context is stored so the singleton never holds an activity.
                instance = new PrefManager(context.getApplicationContext());
            }

            return PrefManager.instance;
        }
    }

	/**
	 * Constructor
	 */
	private PrefManager(Context context) {
		this.context = context.getApplicationContext();

	}

	/**
	 * Editor 얻기.
	 *
	 * @return
	 */
	private Editor getEditor() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		return pref.edit();
	}

	private SharedPreferences getPreferences(int mode) {
		// The mode argument is ignored; every call opens the same private "MxpExtension" file.
		return context.getSharedPreferences("MxpExtension", Context.MODE_PRIVATE);
	}

    /**
     * Get profile data.
     *
     * @param key profile key
     * @return
     */
	public final String getValue(String key) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Returns null when the key was never stored or was removed.
		return prefs.getString(key, null);
	}

	/**
	 * Set profile data.
	 *
	 * @param key   profile key
	 * @param value profile value
	 * @return success flag
	 */
	public final boolean putValue(String key, String value) {
		Editor editor = getEditor();
		editor.putString(key, value);
		// commit() writes synchronously and reports whether the write reached storage.
		return editor.commit();
	}


	/**
	 * Remove profile data.
	 *
	 * @param key profile key
	 * @return success flag
	 */
	public final boolean removeValue(String key) {
		Editor editor = getEditor();
		// Removing a missing key still commits and normally reports true.
		editor.remove(key);
		return editor.commit();
	}
}
