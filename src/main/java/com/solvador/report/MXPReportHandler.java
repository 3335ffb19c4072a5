/*
 * Sends device details and report messages as JSON POSTs to a server whose base URL is
 * MxpBaseProperties.destination. sendDeviceInfo posts to the reportable endpoint, and its callback
 * sets the static remoteReportEnabled and remoteLogLevel from the reply. sendReport sends only
 * while remoteReportEnabled is true, so messages and exceptions go out only after that exchange
 * has answered with a body other than "false". ReportLogger reads the same static fields to filter
 * by level. The engine version is read from a bundled properties file and cached in a static
 * field.
 */
package com.solvador.report;

import android.content.Context;

import com.wellevel.mxp.module.comm.http.MHttpManagerReport;
import com.wellevel.mxp.module.comm.listener.Listeners.RequestCallback;
import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.util.HttpUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class MXPReportHandler {
    /**
     * Eager singleton; the private constructor keeps this the only instance.
     */
    private static MXPReportHandler instance = new MXPReportHandler();
    private final String reportableEndpoint = "/reportable.rest";
    private final String reportEndpoint = "/report.rest";
    /**
     * An empty string means the version is not loaded yet, so a file without a version key is read
     * again on each call.
     */
    private static String cachedVersion = "";

    /**
     * Stays false until the reportable request succeeds, and gates every send made by sendReport
     * and ReportLogger.
     */
    public static boolean remoteReportEnabled = false;
    public static MXPReportLogLevel remoteLogLevel = MXPReportLogLevel.SYSTEM;

    public static MXPReportHandler getInstance() {
        return instance;
    }

    private MXPReportHandler() {
    }

    /**
     * Every event is ignored, so the outcome of a report post is never checked.
     */
    private RequestCallback reportCallback = new RequestCallback() {
        @Override
        public void requestSendDataSize(HashMap<?, ?> headers, int totalBodySize, int sendBodySize, int completeSize) {

        }

        @Override
        public void requestSuccessed(HashMap<?, ?> headers) {

        }

        @Override
        public void requestReceiveDataSize(HashMap<?, ?> headers, int totalBodySize, int receivedBodySize, int completeSize) {

        }

        @Override
        public void requestFailed(HashMap<?, ?> headers) {

        }
    };

    private RequestCallback reportableCallback = new RequestCallback() {
        @Override
        public void requestSendDataSize(HashMap<?, ?> headers, int totalBodySize, int sendBodySize, int completeSize) {

        }

        @Override
        public void requestSuccessed(HashMap<?, ?> headers) {
            int status = Integer.parseInt(headers.get("status").toString());

            if (HttpUtil.isSuccessHttpCode(status)) {
                String body = headers.get("body").toString();

                // On a status HttpUtil accepts, any body other than the literal "false" turns
                // reporting on and is parsed as the level, so "warn" gives WARN and "true" gives
                // SYSTEM.
                if (!body.equals("false")) {
                    MXPReportHandler.remoteReportEnabled = true;

                    MXPReportHandler.remoteLogLevel = parseLogLevel(body);
                } else {
                    MXPReportHandler.remoteReportEnabled = false;
                }
            } else {
                // A non-success status resets both fields, while requestFailed below turns
                // reporting off but keeps the last level.
                MXPReportHandler.remoteReportEnabled = false;

                MXPReportHandler.remoteLogLevel = MXPReportLogLevel.SYSTEM;
            }

        }

        @Override
        public void requestReceiveDataSize(HashMap<?, ?> headers, int totalBodySize, int receivedBodySize, int completeSize) {

        }

        @Override
        public void requestFailed(HashMap<?, ?> headers) {
            MXPReportHandler.remoteReportEnabled = false;
        }
    };

    private static String getEngineVersion() {
        if ("".equals(MXPReportHandler.cachedVersion)) {
            Properties props = new Properties();
            try {
                // If the resource cannot be loaded, the exception is printed and the cached
                // version stays empty.
                props.load(MXPReportHandler.class.getResourceAsStream("/com/solvador/EngineVersion.properties"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (props.containsKey("version")) {
                MXPReportHandler.cachedVersion = props.getProperty("version");
            }
        }

        return MXPReportHandler.cachedVersion;
    }

    public void sendDeviceInfo(MXPBaseActivity activity) {
        try {
            // Nothing is sent when neither report flag is on or when no destination is set.
            if (MxpBaseProperties.runtimeReport || MxpBaseProperties.exceptionReport) {
                if ("".equals(MxpBaseProperties.destination)) {
                    return;
                }

                MHttpManagerReport httpManager = new MHttpManagerReport();

                httpManager.setRequestMethod("POST");
                httpManager.setRequestURL(MxpBaseProperties.destination + this.reportableEndpoint);
                httpManager.addHeader("Content-Type", "application/json");
                httpManager.addHeader("Accept-Charset", "utf-8");

                JSONObject body = new JSONObject();

                // JSON keys are the enum constant names, and alias carries the Android ID.
                body.put(reportableBodyKey.appName.name(), DeviceUtil.getAppName(activity));
                body.put(reportableBodyKey.appId.name(), activity.getPackageName());
                body.put(reportableBodyKey.model.name(), DeviceUtil.getModel());
                body.put(reportableBodyKey.uniqueId.name(), DeviceUtil.getUniqueId(activity));
                body.put(reportableBodyKey.MXPVersion.name(), getEngineVersion());
                body.put(reportableBodyKey.version.name(), DeviceUtil.getOsVersion());
                body.put(reportableBodyKey.alias.name(), DeviceUtil.getAndroidId(activity));

                httpManager.setBodyData(body.toString());
                httpManager.requestAsynchronous(this.reportableCallback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String currentTimestamp() {
        // Local time with millisecond precision, formatted as year-month-day
        // hour:minute:second.millis.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        Date now = new Date(System.currentTimeMillis());

        return sdfDate.format(now);
    }

    public void reportException(Throwable e) {
        if (MxpBaseProperties.exceptionReport) {
            StringBuffer bodyBuilder = new StringBuffer("[Exception] ");

            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);

            Throwable throwable = e;

            // Each throwable in the cause chain is printed in turn into one string placed after
            // the "[Exception] " prefix.
            while (throwable != null) {
                throwable.printStackTrace(printWriter);

                throwable = throwable.getCause();
            }

            String data = stringWriter.toString();

            printWriter.close();

            bodyBuilder.append(data);

            // The application context is used because this path has no caller context.
            this.sendReport(MXPApplication.getContext(), bodyBuilder.toString());
        }
    }

    public void reportMessage(Context context, String message) {
        if (MxpBaseProperties.runtimeReport) {
            this.sendReport(context, message);
        }
    }

    private void sendReport(Context context, String message) {
        // A null context or disabled remote reporting drops the message without any error.
        if (context == null) {
            return;
        }

        try {
            if (remoteReportEnabled) {
                MHttpManagerReport httpManager = new MHttpManagerReport();

                httpManager.setRequestMethod("POST");
                httpManager.setRequestURL(MxpBaseProperties.destination + this.reportEndpoint);
                httpManager.addHeader("Content-Type", "application/json");
                httpManager.addHeader("Accept-Charset", "utf-8");

                JSONObject body = new JSONObject();

                body.put(reportBodyKey.appName.name(), DeviceUtil.getAppName(context));
                body.put(reportBodyKey.appId.name(), context.getPackageName());
                body.put(reportBodyKey.model.name(), DeviceUtil.getModel());
                body.put(reportBodyKey.uniqueId.name(), DeviceUtil.getUniqueId(context));
                body.put(reportBodyKey.MXPVersion.name(), getEngineVersion());
                body.put(reportBodyKey.version.name(), DeviceUtil.getOsVersion());
                body.put(reportBodyKey.alias.name(), DeviceUtil.getAndroidId(context));
                body.put(reportBodyKey.message.name(), message);
                body.put(reportBodyKey.occuredDateTime.name(), currentTimestamp());

                // toString(5) indents the JSON by 5 spaces, unlike the compact body sent by
                // sendDeviceInfo.
                httpManager.setBodyData(body.toString(5));
                httpManager.requestAsynchronous(this.reportCallback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matching ignores case under the English locale, so "info" maps to INFO whatever the device
     * locale is, and any unknown text maps to SYSTEM.
     */
    public static MXPReportLogLevel parseLogLevel(String logCategory) {
        if ("DEBUG".equals(logCategory.toUpperCase(Locale.ENGLISH))) {
            return MXPReportLogLevel.DEBUG;
        } else if ("INFO".equals(logCategory.toUpperCase(Locale.ENGLISH))) {
            return MXPReportLogLevel.INFO;
        } else if ("WARN".equals(logCategory.toUpperCase(Locale.ENGLISH))) {
            return MXPReportLogLevel.WARN;
        } else if ("ERROR".equals(logCategory.toUpperCase(Locale.ENGLISH))) {
            return MXPReportLogLevel.ERROR;
        } else if ("FATAL".equals(logCategory.toUpperCase(Locale.ENGLISH))) {
            return MXPReportLogLevel.FATAL;
        } else if ("SYSTEM".equals(logCategory.toUpperCase(Locale.ENGLISH))) {
            return MXPReportLogLevel.SYSTEM;
        } else {
            return MXPReportLogLevel.SYSTEM;
        }
    }

    /**
     * Constant names are sent as JSON keys, so renaming one changes what the server receives.
     */
    enum reportableBodyKey {
        appName,
        appId,
        model,
        uniqueId,
        MXPVersion,
        version,
        alias
    }

    /**
     * The same keys as the reportable body plus message and occuredDateTime, whose spelling is
     * part of the JSON key.
     */
    enum reportBodyKey {
        appName,
        appId,
        model,
        uniqueId,
        MXPVersion,
        version,
        alias,
        occuredDateTime,
        message
    }

    /**
     * Declaration order matters, because ReportLogger compares ordinals from DEBUG (0) up to
     * SYSTEM (5).
     */
    public enum MXPReportLogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATAL,
        SYSTEM
    }
}
