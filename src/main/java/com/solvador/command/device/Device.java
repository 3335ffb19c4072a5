/*
 * Exposes device details to the web layer as a Cordova plugin: execute dispatches on the action
 * name, answers through the given CallbackContext and returns true when the action was handled.
 * getDeviceInfo builds the device data from DeviceUtil, RootChecker and stored patch settings, and
 * the Telephony block is added only when MxpBaseProperties allows it and, for the permission
 * action, when the phone permission is held or granted. When a permission prompt is needed,
 * requestPermission registers the pending call on the MxpActivity and onRequestPermissionsResult
 * later sends the answer for request code 119901. initialize must set the activity before execute
 * runs.
 */
package com.solvador.command.device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.solvador.MXPApplication;
import com.solvador.api.MXPCordovaPlugin;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PluginApi19Permission;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends CordovaPlugin implements MXPCordovaPlugin {

    private final String tag = "Device";

    /**
     * Overwritten by every execute call; the shown methods answer through their own
     * callbackContext parameter instead.
     */
    private CallbackContext callbackContext;
    protected MxpActivity activity = null;

    private ShakeDetector shakeDetector = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The host activity must be an MxpActivity, or this cast throws ClassCastException.
        activity = (MxpActivity) cordova.getActivity();

        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        LogUtil.log(tag, "execute call, action : " + action + ", data : " + data.toString());
        this.callbackContext = callbackContext;

        try {
            if (action.equals("getDeviceInfo")) {
                JSONObject obj = getDeviceInfo();
                // Telephony details are added here without checking the phone permission;
                // DeviceUtil turns a missing permission for the phone number into a null value.
                if (MxpBaseProperties.telephonyEnable) {
                    obj.put("Telephony", getTelephonyInfo());
                }
                callbackContext.success(obj);
                return true;
            } else if (action.equals("clearWebCache")) {
                // The WebView cache must be cleared on the UI thread, so success is sent from the
                // Runnable, after execute has already returned true. The cast assumes the system
                // WebView engine.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.log(tag,"실행 : "+webView.getView());
                        WebResourceManager.clearAllCache((SystemWebView) webView.getView());
                        callbackContext.success();
                    }
                });
                return true;
            } else if (action.equals("getDeviceInfoWithPermission")) {
                // With telephony enabled and a target SDK of 23 or higher,
                // telephonyRequestUserPermission decides: "none" answers without Telephony when
                // the permission is missing, "always" asks again even when it is held, and any
                // other value asks only when it is missing. Otherwise the permission is not
                // consulted at all.
                if (MxpBaseProperties.telephonyEnable && PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
                    if (!PermissionChecker.getInstance().checkPermissions(activity, PluginApi19Permission.PHONE)) {

                        if (MxpBaseProperties.telephonyRequestUserPermission.equals("none")) {
                            callbackContext.success(getDeviceInfo());
                            return true;
                        } else {
                            return requestPermission(PluginApi19Permission.PHONE, action, data, callbackContext);
                        }
                    } else {
                        if (MxpBaseProperties.telephonyRequestUserPermission.equals("always")) {
                            return requestPermission(PluginApi19Permission.PHONE, action, data, callbackContext);
                        } else {
                            JSONObject obj = getDeviceInfo();
                            obj.put("Telephony", getTelephonyInfo());
                            callbackContext.success(obj);
                            return true;
                        }
                    }
                } else {
                    JSONObject obj = getDeviceInfo();
                    if (MxpBaseProperties.telephonyEnable) {
                        obj.put("Telephony", getTelephonyInfo());
                    }
                    callbackContext.success(obj);
                    return true;
                }
            } else if (action.equals("getPackageCertHash")) {
                String hash = getPackageCertHash();
                JSONObject obj = new JSONObject();
                // A null hash sends no callback and falls through to return false.
                if (hash != null) {
                    obj.put("hash", hash);
                    callbackContext.success(obj);
                    return true;
                }
            } else if (action.equals("setDeviceShakeEnabled")) {
                try {
                    // A missing or non-boolean first argument throws here and returns false; no
                    // success callback is sent for this action.
                    boolean enable = data.getBoolean(0);
                    // The previous detector is unregistered before the reference to it is replaced
                    // and lost.
                    if (shakeDetector != null) shakeDetector.unregister();
                    shakeDetector = new ShakeDetector(activity, enable);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(tag, e);
            callbackContext.error(e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * The pending action, data and callback are registered on the activity before the prompt is
     * shown, so the result can be routed back to onRequestPermissionsResult; the request code must
     * match the one checked there. Returns true because the answer comes later.
     */
    private boolean requestPermission(PluginApi19Permission permission, String action, JSONArray data, CallbackContext callbackContext) {
        activity.setRequestPermissionsResult(this, action, data, callbackContext);
        activity.requestPermissions(permission.getApi19Permissions(), 119901);
        return true;
    }

    /**
     * org.json drops a key whose value is put as null, so "alias", and any DeviceUtil value that
     * comes back null, is absent from the result rather than present as null.
     */
    private JSONObject getDeviceInfo() throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("uuid", DeviceUtil.getAndroidId(activity));
        deviceInfo.put("version", DeviceUtil.getOsVersion());
        deviceInfo.put("model", DeviceUtil.getModel());
        deviceInfo.put("manufacturer", DeviceUtil.getManufacturer());
        deviceInfo.put("isVirtual", DeviceUtil.isVirtual());
        deviceInfo.put("serial", DeviceUtil.getSerial());
        deviceInfo.put("alias", null);
        deviceInfo.put("uniqueId", DeviceUtil.getUniqueId(activity));

        // Rooting is checked only when enableRooting is set; otherwise both isHack keys are put as
        // null and so left out. The not-rooted text needs the string resource
        // mxp_rootchecker_not_rooted, since getIdentifier returns 0 for a missing name and
        // getString then throws.
        if (MxpBaseProperties.enableRooting) {
            RootChecker rootChecker = new RootChecker(cordova.getContext());
            boolean isRooted = rootChecker.isRooted();
            deviceInfo.put("isHack", isRooted);
            if (isRooted) {
                deviceInfo.put("isHackReason", rootChecker.getHackReason());
            } else {
                int resId = activity.getResources().getIdentifier("mxp_rootchecker_not_rooted", "string", activity.getPackageName());
                String reasonNotRooted = activity.getString(resId);
                deviceInfo.put("isHackReason", reasonNotRooted);
            }
        } else {
            deviceInfo.put("isHack", null);
            deviceInfo.put("isHackReason", null);
        }

        deviceInfo.put("appName", DeviceUtil.getAppName(activity));
        deviceInfo.put("appVersion", DeviceUtil.getAppVersion());
        deviceInfo.put("patchVersion", getPatchVersion());

        deviceInfo.put("Platform", getPlatformInfo());

        return deviceInfo;
    }

    /**
     * Reports "0" when no patch version is stored or resource patching is off; a stored value is
     * returned only while useResourcePatch is true.
     */
    private static String getPatchVersion() {
        String patchVersion = PrefManager.getInstance(MXPApplication.getContext()).getValue(PrefManager.PatchKey.currentPatchVersion.name());
        if (patchVersion == null || !MxpBaseProperties.useResourcePatch) {
            patchVersion = "0";
        }
        return patchVersion;
    }

    private JSONObject getTelephonyInfo() throws JSONException {
        JSONObject telephonyInfo = new JSONObject();
        // deviceId is the Android ID, as DeviceUtil.getDeviceId shows.
        telephonyInfo.put("deviceId", DeviceUtil.getDeviceId(activity));
        telephonyInfo.put("phoneNumber", DeviceUtil.getPhoneNumber(activity));
        telephonyInfo.put("countryCode", DeviceUtil.getCountryCode(activity));
        telephonyInfo.put("networkCode", DeviceUtil.getNetworkCode(activity));
        return telephonyInfo;
    }

    private static JSONObject getPlatformInfo() throws JSONException {
        JSONObject platformInfo = new JSONObject();
        platformInfo.put("version", DeviceUtil.getOsVersion());
        platformInfo.put("name", DeviceUtil.getDeviceName());
        platformInfo.put("type", DeviceUtil.getDeviceType());
        return platformInfo;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray data, CallbackContext callbackContext) {

        if (requestCode == 119901) {
            // True only when there is at least one result and every one is granted; an empty
            // array, as from a cancelled prompt, stays false, and {GRANTED, DENIED} breaks out
            // with false.
            boolean permissionsAllGranted = false;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsAllGranted = false;
                    break;
                }
                permissionsAllGranted = true;
            }
            try {
                if (permissionsAllGranted) {
                    JSONObject deviceInfo = getDeviceInfo();
                    deviceInfo.put("Telephony", getTelephonyInfo());
                    callbackContext.success(deviceInfo);
                } else {
                    // A denied permission still answers success, just without the Telephony block.
                    callbackContext.success(getDeviceInfo());
                }
            } catch (JSONException e) {
                // Only logged, so the caller gets no answer in this case.
                LogUtil.log(tag, e);
            }
        }

        // The interface's default handler runs for every request code, including 119901 after the
        // answer above.
        MXPCordovaPlugin.super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, data, callbackContext);
    }


    /**
     * Hashes the first signing certificate with SHA-256, read through GET_SIGNATURES before
     * Android P and from signingInfo's APK content signers from P on. The 32 digest bytes become
     * 64 lowercase hex characters; null is returned if the package or algorithm is not found.
     */
    private String getPackageCertHash() {
        try {
            Signature sign = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                sign = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES)
                        .signatures[0];
            } else {
                PackageInfo packageInfo = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                final SigningInfo signingInfo = packageInfo.signingInfo;
                sign = signingInfo.getApkContentsSigners()[0];
            }

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(sign.toByteArray());

            StringBuffer packageCertHash = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Pads bytes below 0x10, so 0x0A becomes "0a" rather than "a".
                if ((hash[i] & 0xFF) < 0x10) packageCertHash.append("0");
                packageCertHash.append(Integer.toHexString(hash[i] & 0xFF));
            }
            return new String(packageCertHash);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}
