/*
 * Forwards a categorized message to the remote report only when remote reporting is on and the
 * category ranks at or above the level the server asked for.
 */
package com.solvador.report;

import android.content.Context;
import android.util.Log;

import com.solvador.log.LogUtil;

final public class ReportLogger {
    private static ReportLogger instance = new ReportLogger();

    public static ReportLogger getInstance() {
        return instance;
    }

    private ReportLogger() {
    }

    public static void log(Context context, String message, String category) {
        int logLevelValue = LogUtil.getLogLevel(category);

        // Messages whose category LogUtil maps to Log.ERROR are never forwarded.
        if ((logLevelValue == Log.ERROR)) {
            return;
        }

        if (MXPReportHandler.remoteReportEnabled) {
            MXPReportHandler.MXPReportLogLevel remoteLogLevel = MXPReportHandler.remoteLogLevel;

            // With remote level WARN (2), WARN, ERROR, FATAL and SYSTEM pass, while DEBUG and INFO
            // are dropped; an unknown category maps to SYSTEM and always passes.
            if (remoteLogLevel.ordinal() <= MXPReportHandler.parseLogLevel(category).ordinal()) {
                StringBuffer messageBuilder = new StringBuffer();

                // The message is sent as "<category> message".
                String categorizedMessage = messageBuilder.append("<").append(category).append("> ").append(message).toString();

                messageBuilder.setLength(0);

                MXPReportHandler.getInstance().reportMessage(context, categorizedMessage);
            }
        }
    }
}
