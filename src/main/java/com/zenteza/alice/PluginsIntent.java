/*
 * Opens a URL in whichever app handles a VIEW intent, and reports through Util.returnData whether
 * starting it threw.
 */
package com.zenteza.alice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class PluginsIntent {

	public static JSONObject openDownloadPage(Context context, String url) {
		try {
			context.startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse(url)));
		} catch (Exception e) {
			return Util.returnData(false);
		}
		return Util.returnData(true);
	}
}
