/*
 * Crash handler that wraps the previously installed one, first sending the crash to the reporting
 * server when exception reporting is on, then handing it on so the usual crash handling still
 * runs.
 */
package com.solvador.report;

import android.app.Application;

import com.solvador.command.MxpBaseProperties;

import java.lang.Thread.UncaughtExceptionHandler;

final public class UncaughtExceptionReporter implements UncaughtExceptionHandler {
    /**
     * The handler in place before this one, called for every crash, so it must not be null.
     */
    private UncaughtExceptionHandler defaultHandler;
    private Application application;

    public UncaughtExceptionReporter(UncaughtExceptionHandler defaultHandler, Application application){
        this.defaultHandler = defaultHandler;
        this.application = application;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The crash is reported only while exceptionReport is on; the default handler gets it either way.
        if (MxpBaseProperties.exceptionReport) {
            MXPReportHandler.getInstance().reportException(ex);
        }

        this.defaultHandler.uncaughtException(thread, ex);
    }
}
