/*
 * Starts an in-app web viewer screen from a JSON argument array and reports the outcome as a
 * header-only result object. Entries 0 to 2 give the title, URL and bar color, and entries 3 to 7
 * give five display flags that are repacked in a different order. Any missing or mistyped entry,
 * and any failure while launching, ends with a failure result instead of an exception.
 */
package com.zenteza.alice;

import android.content.Context;
import android.content.Intent;

import com.zenteza.alice.activity.webviewer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginsWebView {

    public static JSONObject openWebViewer(JSONArray jsonArray, Context target) {
        try {

            String title = "";
            String url = "";
            String bgColor = "#FFDDCC";

            try {
                if (jsonArray.getString(0) != "" && jsonArray.getString(0) != null) {
                    title = jsonArray.getString(0);
                } else {
                    title = "";
                }

                if (jsonArray.getString(1) != "" && jsonArray.getString(1) != null) {
                    url = Util.addHttp(jsonArray.getString(1));
                } else {
                    return Util.returnData(false);
                }

                if (jsonArray.getString(2) != "" && jsonArray.getString(2) != null) {
                    bgColor = jsonArray.getString(2);
                } else {
                    bgColor = "#FFDDCC";
                }

            } catch (JSONException je) {
                return Util.returnData(false);
            }

            // isBack, isLink, isReload, isRightBtn, isShow
            Util.dLog("" + jsonArray.getBoolean(3) + "/" + jsonArray.getBoolean(4) + "/" + jsonArray.getBoolean(5));

            // Entries 3 to 7 must all be booleans, or the outer catch returns failure.
            boolean isBack = jsonArray.getBoolean(3);
            boolean isLink = jsonArray.getBoolean(4);
            boolean isReload = jsonArray.getBoolean(5);
            boolean isRightBtn = jsonArray.getBoolean(6);
            boolean isShow = jsonArray.getBoolean(7);

            Util.dLog("" + isBack + "/" + isLink + "/" + isReload);

            // webviewer reads: title bar shown, back key closes, wide viewport, JavaScript, zoom
            boolean[] isSetting = { isShow, isBack, isLink, isReload, isRightBtn };

            Intent intent = new Intent(target, webviewer.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            intent.putExtra("barColor", bgColor);
            intent.putExtra("isSetting", isSetting);
            // With both flags set, an already running viewer has the activities above it cleared
            // and is reused instead of being stacked again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            target.startActivity(intent);

            // This yields a header with returnCode 0 and returnDesc succ, while failures carry
            // returnCode 1 and fail.
            return Util.returnData(true);

        } catch (JSONException je) {
            return Util.returnData(false);
        } catch (Exception e) {
            return Util.returnData(false);
        }
    } 
}
