/*
 * The application object prepares shared services before any activity runs, owns the native plugin
 * handler and tracks live activities. onCreate sets up the update utility, base properties, cookie
 * cleanup and the handler before super.onCreate. It then notifies the handler and registers itself
 * for lifecycle callbacks. Those callbacks keep a creation-ordered list of activities and apply
 * edge-to-edge insets after each activity is created. Low-memory and configuration events are
 * forwarded to the handler, and static accessors reach the instance or the handler through any
 * context.
 */
package com.solvador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.multidex.MultiDexApplication;

import com.solvador.command.MxpBaseProperties;
import com.solvador.command.loading.MXPLoadingPlugins;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.MXPNativePluginHandler;
import com.solvador.util.UpdateUtil;
import com.solvador.util.UtilityUtil;

import java.util.ArrayList;
import java.util.List;

public class MXPApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static final String PROJECT_NAME = "MXPApplication";
    private static MXPApplication instance;
    private MXPNativePluginHandler nativeHander;
    private final List<Activity> activities = new ArrayList<>();

    public MXPApplication() {
        // Setting the static instance in the constructor lets getContext return this object even
        // before onCreate runs.
        MXPApplication.setInstance(this);
    }

    private static synchronized void setInstance(MXPApplication app) {
        instance = app;
    }

    @Override
    public void onCreate() {
        new UpdateUtil(this, "file");
        MxpBaseProperties.getInstance(this);

        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeExpiredCookie();
        // The handler is built before super.onCreate and before callback registration, because
        // onLowMemory and onConfigurationChanged dereference it without a null check.
        this.nativeHander = new MXPNativePluginHandler(MXPApplication.this);
        super.onCreate();
        nativeHander.onApplicationCreate(this);

        // Only activities created after this call are added to the list.
        registerActivityLifecycleCallbacks(this);

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The list holds a strong reference to each activity until onActivityDestroyed removes
        // that same object.
        activities.add(activity);
        LogUtil.log(PROJECT_NAME, "init " + activity + " activities size = " + activities.size());
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        LogUtil.log(PROJECT_NAME, "clear activity: " + activity + " activities size = " + activities.size());
    }

    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        // Runs after the activity's own onCreate returns, so the insets apply to whatever content
        // view it set.
        UtilityUtil.applyEdgeToEdgeInsets(activity);
    }

    public List<Activity> getActivities() {
        // This returns the live list itself, so callers see later additions and removals and can
        // change it.
        return activities;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.nativeHander.onMemoryLow(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.nativeHander.onConfigurationChange(this, newConfig);
    }

    public static Context getContext() {
        return instance;
    }

    public static MXPNativePluginHandler getNativePluginHandler(Context context) {
        // The cast requires the application context to be this class. Any other Application class
        // throws ClassCastException here.
        MXPApplication appInst = (MXPApplication)context.getApplicationContext();
        return appInst.nativeHander;
    }

    public static MXPLoadingPlugins getMXPLoadingPlugin(Context context) {
        return MXPApplication.getNativePluginHandler(context).getLoadingPlugins();
    }
}
