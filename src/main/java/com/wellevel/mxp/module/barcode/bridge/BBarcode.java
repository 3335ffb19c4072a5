/*
 * Exposes barcode scanning and encoding to Cordova JavaScript callers. execute dispatches on the
 * action name: scan and runScanner start the in-app scanner activity, and encode starts the in-app
 * encoder activity. remoteEncode has MBarcode download a server-generated image, and
 * deleteBarcodeFiles clears the downloaded images. Activity results arrive through
 * onActivityResult and download outcomes through the RequestCallback methods; both answer on the
 * callbackContext field, which each execute call overwrites, so the most recent call gets the
 * answer. The request code tells onActivityResult which extra to read.
 */
package com.wellevel.mxp.module.barcode.bridge;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.wellevel.mxp.module.barcode.MBarcode;
import com.wellevel.mxp.module.barcode.bridge.model.ContentProperty;
import com.wellevel.mxp.module.barcode.bridge.model.MessageProperty;
import com.wellevel.mxp.module.barcode.bridge.model.ScanProperty;
import com.wellevel.mxp.module.comm.listener.Listeners;
import com.solvador.api.MxpActivity;
import org.apache.cordova.PluginResult;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBarcode extends CordovaPlugin implements com.solvador.api.MXPCordovaPlugin, Listeners.RequestCallback {

    private final String tag = "BBarcode";
    /**
     * Set by remoteEncode and read back in requestSuccessed to build the path returned to the
     * caller; a later remoteEncode call replaces them.
     */
    private String barcodeDir = null;
    private String fileName = null;
    private CallbackContext callbackContext;
    protected MxpActivity activity = null;
    private MBarcode barcode;

    private String actionScan = "scan";
    private String actionEncode = "encode";
    private String actionDeleteFiles = "deleteBarcodeFiles";
    private String actionRemoteEncode = "remoteEncode";
    private String actionRunScanner = "runScanner";

    public BBarcode() {

    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        // The hosting activity must be an MxpActivity, or this cast throws.
        this.activity = (MxpActivity)cordova.getActivity();

        // MBarcode is created once and kept across repeated initialize calls.
        if (barcode == null)
            barcode = new MBarcode(activity);

        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {

        PluginResult.Status status = PluginResult.Status.OK;
        // Stored so the asynchronous activity and download callbacks can answer this call later.
        this.callbackContext = callbackContext;

        try {

            LogUtil.log(tag, "execute call, action : " + action + ", data : " + args.toString());

            if (action.equals(actionScan)) {

                int type = args.getInt(0);
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");

                // Type 1 limits the scanner to 1D formats and type 2 to QR codes; other values add
                // no mode. The type also becomes the request code.
                if (type == 1)
                    intent.putExtra("SCAN_MODE", "ONE_D_MODE");
                else if (type == 2)
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

                // Setting the package keeps the intent inside this app, so the scanner activity
                // has to be declared by the app itself.
                intent.setPackage(activity.getPackageName());
                cordova.startActivityForResult(this, intent, type);

            } else if (action.equals(actionEncode)) {

                int type = args.getInt(0);

                // Encode types are shifted to 3 and 4 so their request codes differ from the scan
                // codes 1 and 2, which is how onActivityResult knows to read ENCODE_RESULT.
                if (type == 1)
                    type = 3; //BARCODE CASE
                else if (type == 2)
                    type = 4; //QRCODE CASE

                String fileNm = args.getString(1);
                String contents = args.getString(2);
                Intent intent = new Intent("com.google.zxing.client.android.ENCODE");

                if (type == 3)
                    intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.name());
                else if (type == 4)
                    intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");

                intent.putExtra("ENCODE_DATA", contents);
                intent.putExtra("FILE_NAME", fileNm);
                intent.setPackage(activity.getPackageName());
                cordova.startActivityForResult(this, intent, type);

            } else if (action.equals(actionDeleteFiles)) {

                // Answers ERROR whenever deleteBarcodeFiles returns false, for example when the
                // folder does not exist yet.
                if (!barcode.deleteBarcodeFiles())
                    status = PluginResult.Status.ERROR;

                LogUtil.log(tag, "");
                callbackContext.sendPluginResult(new PluginResult(status, ""));

            } else if (action.equals(actionRemoteEncode)) {

                int type = args.getInt(0);
                barcodeDir = activity.getExternalFilesDir(null) + "/barcode";
                // The .png suffix is appended to the caller's name, so callers pass a bare name.
                fileName = args.getString(1) + ".png";
                String contents = args.getString(2);

                // Checked before any request is made; returning true marks the action as handled
                // even though it answers with an error.
                if (!isInsideDir(barcodeDir, fileName)) {
                    LogUtil.log(tag, "Invalid barcode file name : " + fileName);
                    callbackContext.error("error");
                    return true;
                }

                // No result is sent here; requestSuccessed or requestFailed answers once the
                // download ends.
                barcode.requestBarcode(barcodeDir, type, fileName, contents, this);

            } else if (action.equals(actionRunScanner)) {

                JSONObject options = args.getJSONObject(0);

                // type is required and throws JSONException if absent, while the other options
                // fall back to org.json defaults when missing: an empty string, false or null.
                int type = options.getInt("type");
                String scanMode = options.optString("mode");

                JSONObject hObj = options.optJSONObject("header");
                JSONObject fObj = options.optJSONObject("footer");
                JSONObject cObj = options.optJSONObject("content");

                boolean useClipboard = options.optBoolean("useClipboard");
                boolean useThumbnail = options.optBoolean("useThumbnail");

                MessageProperty header = parseMessageProperty(hObj);
                MessageProperty footer = parseMessageProperty(fObj);

                ContentProperty content = null;
                // content stays null when no content object is given, as header and footer do when
                // theirs are absent.
                if(cObj != null)
                    content = new ContentProperty(cObj.optString("frameColor"), cObj.optString("frameType"));

                ScanProperty scanProperty = new ScanProperty(type, scanMode, header, footer, content, useClipboard, useThumbnail);

                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                if (scanProperty.getType() == 1)
                    intent.putExtra("SCAN_MODE", "ONE_D_MODE");
                else if (scanProperty.getType() == 2)
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                intent.putExtra("scanProperty", scanProperty);
                intent.setPackage(activity.getPackageName());
                // The request code is the type the ScanProperty reports, so onActivityResult
                // treats the answer the same way as a scan of that type.
                cordova.startActivityForResult(this, intent, scanProperty.getType());

            }

        } catch (JSONException ex) {

            MXPReportHandler.getInstance().reportException(ex);
            LogUtil.log(tag, ex);

            // A malformed argument array answers with JSON_EXCEPTION and returns false to Cordova.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));

            return false;
        }

        return true;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, so the check sees where the file
     * really lands. Example: dir /d/barcode with name ../a.png gives /d/a.png, which does not
     * start with /d/barcode/ and is rejected. The added separator also stops a sibling such as
     * /d/barcodeX from passing, and any resolution error counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null for a missing section; absent keys fall back to an empty string or 0.
     */
    private static MessageProperty parseMessageProperty(JSONObject json) {

        if (json == null)
            return null;

        String text = json.optString("text");
        int size = json.optInt("size");

        String color = json.optString("color");
        int margin = json.optInt("margin");

        return new MessageProperty(text, size, color, margin);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than RESULT_OK, including a cancelled scan, answers with an empty error
        // message.
        if (resultCode == Activity.RESULT_OK) {

            String message = "";

            // Request codes 3 and 4 are the ones encode uses; any other code is read as a scan
            // result.
            if (requestCode == 3 || requestCode == 4)
                message = intent.getExtras().getString("ENCODE_RESULT");
            else
                message = intent.getExtras().getString("SCAN_RESULT");


            LogUtil.log(tag, message);
            callbackContext.success(message);

        } else {
            callbackContext.error("");
        }
    }

    @Override
    public void requestSuccessed(HashMap<?, ?> data) {

        // A response without a status key, a status other than 2xx or a failed download (no body)
        // is treated as a failure.
        if (data == null || !data.containsKey("status") || (Integer) data.get("status") / 100 != 2 || !data.containsKey("body")) {
            LogUtil.log(tag,"Error with requesting barcode/qrcode to server...");
            callbackContext.error("error");
        } else {

            // Example: status 200 gives 200 / 100 = 2 and reaches this branch, while 404 gives 4
            // and answers an error. keepCallback leaves the JavaScript callback open after this
            // result.
            String downFilePath = barcodeDir + "/" + fileName;
            PluginResult result = new PluginResult(PluginResult.Status.OK, downFilePath);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Upload and download progress are not passed on to the caller.
     */
    @Override
    public void requestSendDataSize(HashMap<?, ?> context, int uniqueId, int completedLength, int totalLength) {
    }

    @Override
    public void requestReceiveDataSize(HashMap<?, ?> context, int uniqueId, int completedLength, int totalLength) {
    }

    /**
     * A failed request answers the stored callback with a plain error.
     */
    @Override
    public void requestFailed(HashMap<?, ?> context) {
        callbackContext.error("error");
    }
}
