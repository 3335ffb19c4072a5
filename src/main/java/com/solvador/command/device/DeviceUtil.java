/*
 * Static helpers that read device, app and network values from Build, Settings.Secure,
 * TelephonyManager, PackageManager and the patch preferences, for the Device plugin and for patch
 * requests. Values that cannot be found become unknownValue, which is null, so a JSON object built
 * from them drops those keys.
 */
package com.solvador.command.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

public class DeviceUtil {
    /**
     * Null, so a missing phone number, country code or operator code is returned as null, not as a
     * marker string.
     */
    private static final String unknownValue = null;
    private static String defaultDeviceName = "android";

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Uses the label the package manager resolves for this app, which may come from a
        // localized resource.
        return packageManager.getApplicationLabel(applicationInfo).toString();
    }

    public static String getAppVersion() {
        String appVersion = PrefManager.getInstance(MXPApplication.getContext()).getValue(PrefManager.PatchKey.appVersion.name());
        // The patch-stored version wins only while useResourcePatch is on; otherwise the installed
        // versionName is used. If that lookup fails, the value read from preferences is returned
        // as is, which may be null.
        if (appVersion == null || !MxpBaseProperties.useResourcePatch) {
            PackageManager pm = MXPApplication.getContext().getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(MXPApplication.getContext().getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("DeviceUtil", e);
            }
        }
        return appVersion;
    }

    public static String getAndroidId(Context context) {
        // ANDROID_ID from secure settings; getUniqueId and getDeviceId return this same value.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUniqueId(Context context) {
        return getAndroidId(context);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceId(MxpActivity activity) {
        return getAndroidId(activity);
    }

    public static String getPhoneNumber(MxpActivity activity) {
        // getLine1Number throws SecurityException without the phone permission; it is caught and
        // null is returned.
        @SuppressWarnings("deprecation")
        TelephonyManager mTelephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = null;
        try {
            phoneNumber = mTelephonyMgr.getLine1Number();
            if (phoneNumber == null) {
                phoneNumber = unknownValue;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return phoneNumber;
    }

    public static String getCountryCode(MxpActivity activity) {
        @SuppressWarnings("deprecation")
        TelephonyManager mTelephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = mTelephonyMgr.getNetworkCountryIso();
        if (countryCode == null || countryCode.equals("")) {
            countryCode = unknownValue;
        }
        return countryCode;
    }

    public static String getNetworkCode(MxpActivity activity) {
        @SuppressWarnings("deprecation")
        TelephonyManager mTelephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator gives the MCC followed by the MNC as one digit string; an empty
        // result becomes null.
        String networkCode = mTelephonyMgr.getNetworkOperator();
        if (networkCode == null || networkCode.equals("")) {
            networkCode = unknownValue;
        }
        return networkCode;
    }

    public static String getDeviceType() {
        return "phone";
    }

    public static String getDeviceName() {
        return defaultDeviceName;
    }

    public static boolean isVirtual() {
        // A check on build strings: a fingerprint containing "generic" or a product containing
        // "sdk" counts as virtual.
        return Build.FINGERPRINT.contains("generic")
                || Build.PRODUCT.contains("sdk");
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerial() {
        // From Android O (API 26) on, an empty string is returned instead of Build.SERIAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return "";
        } else {
            return Build.SERIAL;
        }
    }

    /**
     * Platform values sent with patch requests; the same as getDeviceName, getDeviceType,
     * getOsVersion and getModel.
     */
    public static String getPlatformName() {
        return getDeviceName();
    }

    public static String getPlatformType() {
        return getDeviceType();
    }

    public static String getPlatformVersion() {
        return getOsVersion();
    }

    public static String getDeviceModel() {
        return getModel();
    }
}
