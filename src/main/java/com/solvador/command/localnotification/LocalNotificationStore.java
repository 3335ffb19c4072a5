/*
 * Keeps local-notification records as strings in one private SharedPreferences file, keyed by the
 * caller's notification id. A single process-wide instance is created lazily and holds the
 * application context. Reads, writes and removals are synchronized on that instance. Writes use
 * commit, so callers get a synchronous success result.
 */
package com.solvador.command.localnotification;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvador.util.PrefManager;

import java.util.Map;

public final class LocalNotificationStore {

  /**
   * This is the name of the preferences file, so changing it leaves every previously saved record
   * unreadable.
   */
  private String PREF_NAME = "localNotificationData";

  private Context context;

  private static LocalNotificationStore instance;

  private LocalNotificationStore(Context context) {
    this.context = context.getApplicationContext();
  }

  public static LocalNotificationStore getInstance(Context context) {
    // The lock is PrefManager.class rather than this class, so creation is serialized with any
    // other code that locks that class.
    synchronized (PrefManager.class) {
      if (instance == null) {
        instance = new LocalNotificationStore(context.getApplicationContext());
      }
      return instance;
    }
  }

  private synchronized SharedPreferences.Editor getEditor() {
    return getPrefs(Context.MODE_PRIVATE).edit();
  }

  private SharedPreferences getPrefs(int mode) {
    return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  public final synchronized String getData(String key) {
    // Returns null when no record exists for the key.
    return getPrefs(Context.MODE_PRIVATE).getString(key, null);
  }

  public final synchronized Map<String, ?> getAll() {
    return getPrefs(Context.MODE_PRIVATE).getAll();
  }

  public final synchronized boolean putData(String key, String value) {
    SharedPreferences.Editor editor = this.getEditor();
    editor.putString(key, value);
    // commit blocks until the write finishes and returns false if it failed; scheduleNotification
    // returns that result to its caller.
    return editor.commit();
  }

  public final synchronized boolean removeData(String key) {
    SharedPreferences.Editor editor = this.getEditor();
    editor.remove(key);
    return editor.commit();
  }
}
