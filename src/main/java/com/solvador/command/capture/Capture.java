/*
 * Handles capture results so that a result intent with no data URI is answered with code 0 and a
 * "Not supported device" message. Any other result goes to the parent's handling.
 */
package com.solvador.command.capture;

import android.content.Intent;

import com.solvador.log.LogUtil;
import com.solvador.plugins.capture.CaptureCallbacks;

import org.json.JSONObject;

public class Capture extends com.solvador.plugins.capture.Capture
{
    @Override
    public final void onCaptureResult(CaptureCallbacks.Callback callback, Intent data)
    {
        // a result without a data URI is reported as an unsupported device
        if(data.getData() == null)
        {
            try
            {
                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("message", "Not supported device");
                resultHandler.sendResult(callback, result);
                // Returning here keeps the parent handler from processing the result.
                return;
            }
            catch (Exception e)
            {
                LogUtil.log("Capture", e);
                return;
            }
        }

        super.onCaptureResult(callback, data);
    }
}
