/*
 * A Cordova plugin that answers the "getVersion" action with a version string built from a
 * properties resource bundled beside the classes. execute logs the call, reads the first argument
 * for logging only, obtains the string from readVersion and passes it to the success callback. Any
 * exception is reported to MXPReportHandler, logged and returned through the error callback. Other
 * actions are passed on to the CordovaPlugin base class.
 */
package com.solvador.command;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/***
 * EngineVersion Plugin
 *
 */
public class EngineVersion extends CordovaPlugin {

    /**
     * Tag passed to every LogUtil call in this plugin.
     */
    private final String logTag = "EngineVersion";

    /**
     * Constructor.
     */
    public EngineVersion() {

    }

     /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Executes the request.
     *
     * @param action The action to execute.
     * @param data   JSONArray of arguments for the plugin.
     */
    @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        LogUtil.log(logTag, "execute call, action : " + action + ", data : " + data.toString());

        try {
            // "getVersion" is the only action handled here; any other action goes to the base
            // class at the end.
            if (action.equals("getVersion")) {
                // Throws JSONException when the argument array is empty; the catch below turns
                // that into an error callback.
                String jsLibName = data.getString(0);
                String engineVersion = readVersion();

                LogUtil.log(logTag,"[EngineJsVersion]" + jsLibName);
                LogUtil.log(logTag,"[EngineLibVersion]" + engineVersion);

                // The JavaScript caller receives the same string that was logged as the library
                // version.
                callbackContext.success(engineVersion);
                return true;
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            callbackContext.error(e.getMessage());
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            callbackContext.error(e.getMessage());
            return true;
        }
        // Reached only for actions other than "getVersion".
        return super.execute(action, data, callbackContext);
    }

    private String readVersion() {
        Properties properties = new Properties();
        InputStream inputStream = null;
        String buildVersion = null;
        String buildTime = null;

        try {
            // The resource name comes from the runtime class's simple name, so for this class the
            // path is "/com/solvador/EngineVersion.properties".
            inputStream = getClass().getResourceAsStream("/com/solvador/" + getClass().getSimpleName() + ".properties");
            properties.load(inputStream);
            // A missing "version" or "time" key makes get return null, and toString then throws an
            // exception that reaches the generic catch in execute.
            buildVersion = properties.get("version").toString();
            buildTime = properties.get("time").toString();
        } catch (IOException e) {
            LogUtil.log(logTag, e);
            MXPReportHandler.getInstance().reportException(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log(logTag, e);
            }
        }
        // With version "1.4" and time "0930" the result is "1.4(0930)". If loading fails with an
        // IOException, both values stay null and the result is "null(null)".
        return buildVersion + "(" + buildTime + ")";
    }
}
