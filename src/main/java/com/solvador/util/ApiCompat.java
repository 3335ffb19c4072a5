package com.solvador.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.util.concurrent.Executor;

/**
 * Wrappers for platform calls that need newer API levels; callers must check Build.VERSION.SDK_INT
 * before calling them.
 */
public final class ApiCompat {

    /**
     * Needs API 26 or higher; s is the notification channel id.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String s) {
        return new Notification.Builder(context, s);
    }

    public static NotificationChannel newNotificationChannel(String s, CharSequence channelName, int importance) {
        return new NotificationChannel(s, channelName, importance);
    }

    /**
     * The java.nio.file exceptions need API 26 or higher on Android.
     */
    public static FileSystemException newFileSystemException(String s) {
        return new FileSystemException(s);
    }

    public static FileSystemLoopException newFileSystemLoopException(String s) {
        return new FileSystemLoopException(s);
    }

    /**
     * Needs API 28 or higher.
     */
    public static Executor mainExecutor(MXPBaseActivity activity) {
        return activity.getMainExecutor();
    }

    public static void noOp() {
    }

    /**
     * Screen capture callbacks need API 34 or higher.
     */
    public static void unregisterScreenCapture(MXPBaseActivity activity,
                                               Activity.ScreenCaptureCallback callback) {
        activity.unregisterScreenCaptureCallback(callback);
    }

    public static void registerScreenCapture(MXPBaseActivity activity, Executor executor,
                                             Activity.ScreenCaptureCallback callback) {
        activity.registerScreenCaptureCallback(executor, callback);
    }

    /**
     * Needs API 26 or higher.
     */
    public static void setFocusHighlightEnabled(MXPWebView webView, boolean enabled) {
        webView.setDefaultFocusHighlightEnabled(enabled);
    }

    public static void doNothing() {
    }

    public static void idle() {
    }

    public static void pass() {
    }
}
