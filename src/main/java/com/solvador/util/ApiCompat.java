/*
 * Thin static wrappers that construct platform objects (notification builder and channel, file
 * system exceptions) or forward single calls to the app's activity and web view types. Screen
 * capture callbacks are registered and unregistered through a matching pair of methods, and four
 * methods have empty bodies.
 */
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

public final class ApiCompat {

    /**
     * Uses the builder constructor that takes a channel id, so notifications built from it are
     * posted to that channel.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    public static FileSystemException newFileSystemException(String file) {
        return new FileSystemException(file);
    }

    public static FileSystemLoopException newFileSystemLoopException(String file) {
        return new FileSystemLoopException(file);
    }

    /**
     * Returns the executor that runs tasks on the activity's main thread, suitable for the
     * executor argument of registerScreenCapture.
     */
    public static Executor mainExecutor(MXPBaseActivity activity) {
        return activity.getMainExecutor();
    }

    public static void noOp() {
    }

    /**
     * The callback must be the same instance passed to registerScreenCapture for the unregister
     * call to remove it.
     */
    public static void unregisterScreenCapture(MXPBaseActivity activity,
                                               Activity.ScreenCaptureCallback callback) {
        activity.unregisterScreenCaptureCallback(callback);
    }

    /**
     * The callback is invoked through the given executor whenever the platform detects a screen
     * capture of this activity.
     */
    public static void registerScreenCapture(MXPBaseActivity activity, Executor executor,
                                             Activity.ScreenCaptureCallback callback) {
        activity.registerScreenCaptureCallback(executor, callback);
    }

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
