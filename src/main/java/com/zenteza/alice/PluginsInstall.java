/*
 * Answers plugin calls about other apps, reading its input from the first element of a JSON
 * argument array and wrapping every answer with Util.returnData. Two lookups scan the device's
 * installed-package list for exact package-name matches and report an installed flag ("1" or "0")
 * with the matching version name: one for a single id, one for a JSON array of objects with an
 * appId. The third method opens the system installer for an APK file through this app's
 * FileProvider. A missing or unreadable first argument fails the call before any package lookup.
 */
package com.zenteza.alice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginsInstall {

	/**
	 * Linear scan that stops at the first exact match; e.g. args ["com.example.app"] with that
	 * package at version "2.1" gives {appId:"com.example.app", isInstalled:"1", appVersion:"2.1"},
	 * otherwise isInstalled stays "0" and appVersion stays empty.
	 */
	public static JSONObject isInstalled(Context context, JSONArray args) {
		String appInfo = "";
		String chkFlag = "0";
		String appVersion = "";

		try {
			if (args.length() > 0 && args.getString(0) != "" && args.getString(0) != null) {
				appInfo = args.getString(0);
			} else {
				return Util.returnData(false);
			}
		} catch (JSONException e) {
			return Util.returnData(false);
		}

		try {
			Util.dLog("AppId :" + appInfo);

			PackageManager pm = context.getPackageManager();
			List<PackageInfo> applist = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			String packageName;
			int size = applist.size();
			for (int i = 0; i < size; i++) {
				packageName = applist.get(i).packageName;
				Util.dLog("installed appName :" + packageName + "/ versionCode :" + applist.get(i).versionCode + "/ " + applist.get(i).versionName);
				if (packageName.equals(appInfo)) {
					chkFlag = "1";
					appVersion = applist.get(i).versionName;
					Util.dLog("설치확인 :" + packageName + " / versionCode :" + applist.get(i).versionCode + "/ " + applist.get(i).versionName);
					break;
				}
			}
		} catch (Exception e) {
			// A failure during the scan is only logged; the finally block still returns a
			// successful result with whatever flag and version were set before it.
			Util.dLog("isInstalled Error :" + e.toString());
		} finally {
			/* Data Setting */
			JSONObject obj = new JSONObject();
			try {
				obj.put("appId", appInfo);
				obj.put("isInstalled", chkFlag);
				obj.put("appVersion", appVersion);
			} catch (JSONException e) {
				return Util.returnData(false);
			}

			return Util.returnData(true, obj);
		}
	}

	/**
	 * The first argument is a JSON array string such as [{"appId":"a.b"},{"appId":"c.d"}]; each
	 * object is updated in place with curVersion and isInstalled and then appended, so n ids
	 * against m packages cost up to n×m comparisons.
	 */
	public static JSONObject isInstalledArr(Context context, JSONArray args) {
		JSONArray resultAry = new JSONArray();
		String appInfoStr;

		try {
			if (args.length() > 0 && args.getString(0) != "" && args.getString(0) != null) {
				appInfoStr = args.getString(0);
			} else {
				return Util.returnData(false);
			}
		} catch (JSONException e) {
			return Util.returnData(false);
		}

		try {
			JSONArray appInfoAry = new JSONArray(appInfoStr);

			PackageManager pm = context.getPackageManager();
			// The package list is fetched once and reused for every requested id.
			List<PackageInfo> applist = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			int size = applist.size();
			int appNum = appInfoAry.length();

			for (int i = 0; i < appNum; i++) {
				JSONObject jsonObj = appInfoAry.getJSONObject(i);
				String appName = jsonObj.getString("appId");
				String appVersion = "";
				String chkFlag = "0";

				for (int j = 0; j < size; j++) {
					String packageName = applist.get(j).packageName;
					Util.dLog("phone appName :" + packageName + " / versionCode :" + applist.get(j).versionCode + "/ " + applist.get(j).versionName);
					if (packageName.equals(appName)) {
						chkFlag = "1";
						appVersion = applist.get(j).versionName;
						Util.dLog("설치확인 :" + packageName + " / versionCode :" + applist.get(j).versionCode + "/ " + applist.get(j).versionName);
						break;
					}
				}
				/* Data Setting */
				jsonObj.put("curVersion", appVersion);
				jsonObj.put("isInstalled", chkFlag);

				resultAry.put(jsonObj);
			}
		} catch (Exception e) {
			Util.dLog("isInstalledArr Error :" + e.toString());
		} finally {
			// Because the return sits in finally, an unparsable string or an object without appId
			// still yields success, carrying only the objects finished before the exception.
			return Util.returnData(true, resultAry);
		}
	}

	public static JSONObject installApk(Context context, JSONArray args) {
		String filepath = "";
		try {
			if (args.length() > 0 && args.getString(0) != "" && args.getString(0) != null) {
				filepath = args.getString(0);
			} else {
				return Util.returnData(false);
			}
		} catch (JSONException e) {
			return Util.returnData(false);
		}

		try {
			File apkfile = new File(filepath);
			Intent intent = new Intent(Intent.ACTION_VIEW);

			// getUriForFile needs the provider authority "<package>.auth.fileprovider" declared
			// with paths covering the file, or it throws and the call fails; the read grant lets
			// the installer open the content URI. Success means only that the activity was
			// started.
			intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".auth.fileprovider", apkfile), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		} catch (Exception e) {
			return Util.returnData(false);
		}
		return Util.returnData(true);
	}
}
