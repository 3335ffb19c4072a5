/*
 * Static helpers that read a string or a nested object from a JSONObject and return null instead
 * of throwing. They return null when the payload is null, when the key is missing or has the wrong
 * type, or when the value reads as the text "null". Lookup failures are reported to
 * MXPReportHandler and logged. MLocalNotification chains the two helpers to read
 * payload.image.android; a missing inner object makes the outer call return null.
 */
package com.solvador.command.localnotification;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNotificationUtil {

    public static String getStringOrNull(final JSONObject payload, final String key) {

        String rt = null;
        if (payload != null) {
            try {
                rt = payload.getString(key);
                // org.json's getString turns a JSON null into the text "null", so that value is
                // treated as absent. A genuine string "null" is treated as absent too.
                if ("null".equals(rt)) {
                    LogUtil.log("LocalNotificationUtil", key + " is string called 'null'");
                    rt = null;
                }
            } catch (JSONException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("LocalNotificationUtil", "Could not get = " + e.getMessage());
                rt = null;
            }
        }
        return rt;
    }

    public static JSONObject getJsonObjectOrNull(final JSONObject payload, final String key) {

        JSONObject rt = null;
        if (payload != null) {
            try {
                rt = payload.getJSONObject(key);
                if ("null".equals(rt.toString())) {
                    LogUtil.log("LocalNotificationUtil", key + " is string called 'null'");
                    rt = null;
                }
            } catch (JSONException e) {
                // Unlike getStringOrNull, this passes the whole exception to the logger rather
                // than only its message.
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("LocalNotificationUtil", e);
                rt = null;
            }
        }
        return rt;
    }
}
