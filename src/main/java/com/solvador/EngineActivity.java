/*
 * When the activity is created on Android 11 (API 30) or newer, this logs the most recent recorded
 * exit of this app's process: the exit reason as a name, the time and any description. The reason
 * code becomes a name by scanning the nested enum, which pairs each name with the platform
 * constant. Nothing is stored, and the log is the only output.
 */
package com.solvador;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Build;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;
import com.solvador.log.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EngineActivity extends MXPBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getHistoricalProcessExitReasons and ApplicationExitInfo exist only from API 30, so older
        // devices run only the base onCreate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {

            String packageName = getApplicationInfo().packageName;
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            // A pid of 0 matches any process of the package, and a maxNum of 1 keeps only the
            // newest record.
            List<ApplicationExitInfo> exitInfos = am.getHistoricalProcessExitReasons(packageName, 0, 1);

            // An empty list, for example on the first launch after install, logs nothing, not even
            // the header line.
            if (exitInfos != null && exitInfos.size() > 0) {
                // 가장 최근 기록 1건 (0번 인덱스가 가장 최신 기록)
                ApplicationExitInfo lastExit = exitInfos.get(0);

                // The record describes an earlier process, not a failure of the one now running.
                LogUtil.log(packageName, "----- MXP : Last App Exit Info (not current crash) -----");

                // 1. 종료 이유 (Reason)
                StringBuilder builder = new StringBuilder();
                builder.append("Reason : ");
                int reason = lastExit.getReason();
                ExitReason[] reasonArray = ExitReason.values();
                // This fallback is kept when no constant matches the code, such as a reason added
                // in a newer platform.
                String reasonString = "UNKNOWN";

                // The scan is linear and the first match wins, so a reason equal to REASON_ANR
                // yields "ANR".
                for (ExitReason value : reasonArray) {
                    if (value.getValue() == reason) {
                        reasonString = value.name();
                        break;
                    }
                }

                builder.append(reasonString);
                LogUtil.log(packageName, builder.toString());

                // 2. 종료 시간 (Timestamp)
                long timestamp = lastExit.getTimestamp();
                Date date = new Date(timestamp);
                // The timestamp is in epoch milliseconds and is shown in the device's default time
                // zone, because none is set. The English locale keeps the digits ASCII.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                String formattedDateString = sdf.format(date);

                LogUtil.log(packageName, "Timestamp : " + formattedDateString);

                // 3. 상세 설명 (Description)
                String description = lastExit.getDescription();
                // Null and empty descriptions are skipped, so no bare "Description : " line is
                // written.
                if (description != null && !"".equals(description)) {
                    LogUtil.log(packageName, "Description : " + description);
                }

                LogUtil.log(packageName, "----- Exit Info Done -----");
            }
        }
    }

    /**
     * Maps the platform's exit reason ints to printable names. Only the constants listed here are
     * recognized.
     */
    private enum ExitReason {
        UNKNOWN(ApplicationExitInfo.REASON_UNKNOWN),
        EXIT_SELF(ApplicationExitInfo.REASON_EXIT_SELF),
        SIGNALED(ApplicationExitInfo.REASON_SIGNALED),
        LOW_MEMORY(ApplicationExitInfo.REASON_LOW_MEMORY),
        CRASH(ApplicationExitInfo.REASON_CRASH),
        CRASH_NATIVE(ApplicationExitInfo.REASON_CRASH_NATIVE),
        ANR(ApplicationExitInfo.REASON_ANR),
        INITIALIZATION_FAILURE(ApplicationExitInfo.REASON_INITIALIZATION_FAILURE),
        PERMISSION_CHANGE(ApplicationExitInfo.REASON_PERMISSION_CHANGE),
        EXCESSIVE_RESOURCE_USAGE(ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE),
        USER_REQUESTED(ApplicationExitInfo.REASON_USER_REQUESTED),
        USER_STOPPED(ApplicationExitInfo.REASON_USER_STOPPED),
        DEPENDENCY_DIED(ApplicationExitInfo.REASON_DEPENDENCY_DIED),
        OTHER(ApplicationExitInfo.REASON_OTHER);

        private int value;

        // constructor
        ExitReason(int value) {
            this.value = value;
        }

        // getter
        final int getValue() {
            return this.value;
        }
    }
}
