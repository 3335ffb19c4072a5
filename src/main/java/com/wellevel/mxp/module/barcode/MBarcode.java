/*
 * Asks a server to generate a barcode or QR code image and saves it to a local folder, and can
 * clear that folder again. requestBarcode reads the server URL from the plugin configuration and
 * sends the contents as a JSON POST body. It then hands the asynchronous download to the given
 * listener, which receives the outcome. deleteBarcodeFiles removes the barcode folder under the
 * app's external files directory.
 */
package com.wellevel.mxp.module.barcode;

import android.app.Activity;

import com.wellevel.mxp.module.barcode.bridge.BBarcode;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.configuration.Configuration;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class MBarcode {

    private Activity activity;
    private final String tag = "MBarcode";
    private Configuration config = null;

    /**
     * The constant names double as configuration keys: the plugin section "barcode" and the two
     * URL entries inside it.
     */
    enum confKey {
        barcode, barcodeRegistServerUrl, qrcodeRegistServerUrl
    }

    public MBarcode(MxpActivity act) {
        activity = act;
        config = ConfigurationHolder.getInstance(act);
    }

    public final void requestBarcode(final String dest, int type, final String fileNm, final String contents, final BBarcode listener) {

        MHttpManager httpReq = new MHttpManager();

        httpReq.setRequestMethod("POST");

        //set barcode server url
        String url = null;
        // Type 1 selects the barcode URL and type 2 the QR code URL; any other type leaves the URL
        // null.
        if(type == 1) { //type BARCODE
            url = config.getPluginValue(confKey.barcode.name(), confKey.barcodeRegistServerUrl.name());
        } else if(type == 2) { //type QRCODE
            url = config.getPluginValue(confKey.barcode.name(), confKey.qrcodeRegistServerUrl.name());
        }
        httpReq.setRequestURL(url);

        //set barcode params
        try {
            JSONObject body = new JSONObject();
            body.put("Contents", contents);
            // Only the barcode request names a symbology (CODE128); the QR request sends the
            // contents alone.
            if (type == 1)
                body.put("CodeType", "CODE128");
            httpReq.setBodyData(body.toString());
        } catch (JSONException ex) {
            MXPReportHandler.getInstance().reportException(ex);
            LogUtil.log(tag, ex);
        }

        httpReq.setRequestHeader("Content-Type", "application/json");
        httpReq.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);

        File f = new File(dest);
        // The destination folder is created first so the download has somewhere to write; a failed
        // mkdirs is only logged.
        if (!f.exists()) {
            if (!f.mkdirs()) {
                LogUtil.log(tag, "Couldn't make dir " + f);
            }
        }

        httpReq.setDownloadDestinationPath(dest, fileNm);
        httpReq.requestAsynchronous(listener); //download barcode from server.
    }

    /**
     * Returns false when the folder is absent, and stops with false at the first deletion result
     * that is false. Otherwise it removes the folder itself and returns true only if that last
     * delete succeeds.
     */
    public final boolean deleteBarcodeFiles() {

        File dest = new File(activity.getExternalFilesDir(null) + "/barcode");

        if (!dest.exists())
            return false;

        boolean isDelete = false;
        for (File f : dest.listFiles()) {
            if (f.isFile())
                isDelete = f.delete();
            if (!isDelete) return false;
        }

        if (dest.delete())
            return true;

        return false;
    }
}
