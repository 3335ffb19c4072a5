/*
 * Adds and removes a home-screen shortcut to the calling activity by broadcasting the launcher
 * INSTALL_SHORTCUT and UNINSTALL_SHORTCUT intents, with extras filled by makeShortcut. A boolean
 * "shortcut" key in the default SharedPreferences records an add made in new-shortcut mode; in
 * that mode an add is skipped while the key is true, whereas removal always broadcasts and deletes
 * the key. shortcut selects add or remove from its first argument; addShortcut and removeShortcut
 * are the single-purpose forms.
 */
package com.zenteza.alice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginsShortcut {

	/**
	 * A missing or empty first argument means false, so the shortcut is broadcast on every call
	 * and nothing is stored; a value like "yes" makes getBoolean throw and the call fail.
	 */
	static JSONObject addShortcut(JSONArray args, Activity activity, Context context) {
		boolean isNewShortcut;
		try {
			if (args.length() <= 0 || args.getString(0) == "" || args.getString(0) == null) {
				isNewShortcut = false;
			} else {
				isNewShortcut = args.getBoolean(0);
			}
		} catch (JSONException e) {
			return Util.returnData(false);
		}
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// E.g. with new-shortcut mode on and the stored flag already true nothing is sent;
			// with the flag absent the broadcast goes out and the flag is saved afterwards.
			if (!isNewShortcut || settings.getBoolean("shortcut", false) == false) {
				Util.dLog("ShurtCut 생성");
				Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				makeShortcut(activity, context, shortcutIntent);
				context.sendBroadcast(shortcutIntent);

				// 성공 시 pref 서비스에 해당 값 저장.
				if (isNewShortcut) {
					Util.dLog("ShurtCut 생성 후 저장.");
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("shortcut", true);
					// commit writes synchronously, so the flag is stored before the result is
					// returned.
					editor.commit();
				}
			}
		} catch (Exception e) {
			return Util.returnData(false);
		}
		return Util.returnData(true);
	}

	/**
	 * The stored flag is deleted even when no shortcut existed, so the next add in new-shortcut
	 * mode broadcasts again.
	 */
	static JSONObject removeShortcut(Activity activity, Context context) {
		// 컨텍스트를 이용해서 Intent 설정하고 삭제할때 설치한것과 동일하게 설정해서 Intent 발송한다.
		try {
			Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
			makeShortcut(activity, context, intent);
			context.sendBroadcast(intent);

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("shortcut");
			editor.commit();
		} catch (Exception e) {
			return Util.returnData(false);
		}
		return Util.returnData(true);
	}

	/**
	 * Defaults: a missing first argument means add, a missing second means not new-shortcut mode;
	 * e.g. [false] removes, [true,true] adds once and then does nothing while the flag stays set.
	 */
	static JSONObject shortcut(JSONArray args, Activity activity, Context context) {
		boolean addRemove;
		boolean isNewShortcut;
		try {
			if (args.length() <= 0 || args.getString(0) == "" || args.getString(0) == null) {
				addRemove = true;
			} else {
				addRemove = args.getBoolean(0);
			}

			if (args.length() <= 1 || args.getString(1) == "" || args.getString(1) == null) {
				isNewShortcut = false;
			} else {
				isNewShortcut = args.getBoolean(1);
			}
		} catch (JSONException e) {
			return Util.returnData(false);
		}
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			Intent shortcutIntent;
			if (addRemove) {
				// addShortcut
				Util.dLog("ShurtCut 생성");
				shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			} else {
				// removeShortcut
				Util.dLog("ShurtCut 삭제");
				shortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
			}
			// Removal always proceeds; an add proceeds unless new-shortcut mode is on and the flag
			// is already true.
			if ((addRemove && (!isNewShortcut || settings.getBoolean("shortcut", false) == false)) || (!addRemove)) {
				Util.dLog("ShurtCut 생서-삭제 프로세서");
				makeShortcut(activity, context, shortcutIntent);
				context.sendBroadcast(shortcutIntent);

				// 성공 시 pref 서비스에 해당 값 저장.
				if (addRemove && isNewShortcut) {
					Util.dLog("ShurtCut pref 저장.");
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("shortcut", true);
					editor.commit();
				} else if (!addRemove) {
					Util.dLog("ShurtCut pref 삭제.");
					SharedPreferences.Editor editor = settings.edit();
					editor.remove("shortcut");
					editor.commit();
				}
			}
		} catch (Exception e) {
			return Util.returnData(false);
		}
		return Util.returnData(true);
	}

	/**
	 * The target is an ACTION_MAIN intent for the given activity's class, and the icon is the
	 * drawable named "icon" in this package, so that resource must exist for the shortcut to show
	 * it.
	 */
	private static void makeShortcut(Activity activity, Context context, Intent shortcutIntent) throws Exception {
		// 설치하고자 하는 애플리케이션의 정보를 지정한다. (애플리케이션 아이디, 메인클래스명이 필요함)
		Resources resources = context.getResources();

		// 바로가기 이름과 다중생성을 허용할것인지 여부를 설정.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, (CharSequence) context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		// Asks the launcher not to add a second shortcut with the same name and target.
		shortcutIntent.putExtra("duplicate", false);

		// 메인 액티비티의 컴포넌트 이름을 만든다.
		ComponentName mainApp = new ComponentName(context, activity.getClass());

		// 아래와 같이 바로가기 아이콘을 어플의 메인 액티비티를 실행시키는 Intent 로 설정함으로써 바로가기 아이콘을 통해
		// 어플을 바로 실행시킬 수 있다.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(mainApp));

		// 어플의 기본 아이콘을 drawable 리소스로 부터 지정한다.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, resources.getIdentifier("icon", "drawable", context.getPackageName())));
	}
}
