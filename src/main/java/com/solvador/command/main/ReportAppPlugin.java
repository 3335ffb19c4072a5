/*
 * On activity creation, sends device information to the report handler. At application start, when
 * exceptionReport is set, it installs an UncaughtExceptionReporter as the default
 * uncaught-exception handler, wrapping whatever handler was installed before.
 */
package com.solvador.command.main;

import android.app.Application;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.nativeapi.app.MXPAppContextPlugin;
import com.solvador.report.MXPReportHandler;
import com.solvador.report.UncaughtExceptionReporter;

public final class ReportAppPlugin extends MXPAppContextPlugin {

    @Override
    public final boolean onAppCreate(MXPBaseActivity context, Bundle savedInstanceState) {
        MXPReportHandler.getInstance().sendDeviceInfo(context);
        return true;
    }
    
    @Override
    public final boolean onApplicationCreate(Application application) {
        if (MxpBaseProperties.exceptionReport) {
            Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The instanceof check avoids wrapping a reporter in another reporter if this runs
            // again. The previous handler, possibly null, is handed to the new one.
            if (!(exceptionHandler instanceof UncaughtExceptionReporter)) {
                Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionReporter(exceptionHandler, application));
            }
        }
        return true;
    }
}
