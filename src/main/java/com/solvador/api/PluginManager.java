/*
 * The class extends Cordova's plugin manager to decide URL navigation, bridge access and plugin
 * execution. It reaches the parent's private plugin and entry maps by reflection, so it can poll
 * plugins in entry order. It also keeps the host activity and the MXPWebView behind the current
 * engine for URL checks. exec looks up known services in the configuration and stops disabled
 * ones, except the logger. It then writes a profile record and passes the call to Cordova only
 * when the native plugin handler's onBridgeExecute returns true.
 */
package com.solvador.api;

import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.configuration.Configuration;
import com.solvador.log.MxpLogger;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;

public class PluginManager extends org.apache.cordova.PluginManager {

    /**
     * The constructor casts the Cordova activity to MxpActivity, and exec casts the same object to
     * MXPBaseActivity, so the host activity must be both.
     */
    private MxpActivity ctx;
    private MXPWebView mxpWebview;
    /**
     * Field initializers run after the super constructor returns, so these reflective reads see
     * the parent's already-built maps. The parent and this class share the same map objects.
     */
    private final Map<String, CordovaPlugin> pluginMap = parentMap("pluginMap");
    private final Map<String, PluginEntry> entryMap = parentMap("entryMap");

    public PluginManager(CordovaWebView app, CordovaInterface ctx, Collection<PluginEntry> pluginEntries) {
        super(app, ctx, pluginEntries);
        this.ctx = (MxpActivity) ctx.getActivity();
        // The engine's view must be an MXPWebView, or the constructor throws ClassCastException.
        this.mxpWebview = (MXPWebView) app.getEngine().getView();
    }

    // 현재 app view 가 바뀌면 연결된 MXPWebView 도 다시 설정한다.
    @SuppressWarnings("unused")
    public void setCurrentAppView(CordovaWebView cwv) {
        if(cwv.getEngine() != null && cwv.getEngine().getView() != null){
            // The view is replaced only when both the engine and its view are non-null. Otherwise
            // the previous MXPWebView stays in use.
            this.mxpWebview = (MXPWebView) cwv.getEngine().getView();
        }
    }

    // Cordova keeps its plugin maps private; this manager reads the same maps.
    @SuppressWarnings("unchecked")
    private <T> Map<String, T> parentMap(String name) {
        try {
            // getDeclaredField is called on the parent class because it does not search inherited
            // fields. If the name is missing, the constructor fails with IllegalStateException.
            Field field = org.apache.cordova.PluginManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return (Map<String, T>) field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Determines if a URL may be navigated to. Returns the first non-null answer of a plugin; if no plugin
     * answers, only file, about:blank, http and https URLs are allowed.
     *
     * @param url to check
     *
     * @return true if navigation to the URL is allowed, false otherwise.
     */
    public boolean shouldAllowNavigation(String url) {

        // The first loaded plugin whose answer is non-null decides. Entries whose plugin instance
        // is not in pluginMap are skipped. The order follows entryMap's iteration order.
        for (PluginEntry entry : this.entryMap.values()) {
            CordovaPlugin plugin = this.pluginMap.get(entry.service);
            if (plugin != null) {
                Boolean shouldAllowNavigation = plugin.shouldAllowNavigation(url);
                if (shouldAllowNavigation != null) {
                    return shouldAllowNavigation;
                }
            }
        }

        return url.startsWith("file://") || url.startsWith("about:blank") || url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Determines if a URL may access the bridge. file URLs are always allowed and URLs rejected by the web view
     * are denied. Otherwise the first non-null answer of a plugin is used; if no plugin answers, access is allowed.
     *
     * @param url to check
     *
     * @return true if bridge access is allowed, false otherwise.
     */
    public boolean shouldAllowBridgeAccess(String url) {

        // file URLs return early and skip both the web view check and every plugin.
        if(url.startsWith("file://")) return true; // only for Resource Path

        // The web view's verdict comes first, and a false result ends the check before any plugin
        // is asked.
        boolean allowed = mxpWebview.isUrlAllowed(url);

        if(!allowed)
            return allowed;

        Boolean shouldAllowRequest = null;
        // The same first-non-null rule is used as in shouldAllowNavigation.
        for (PluginEntry entry : this.entryMap.values()) {
            CordovaPlugin plugin = this.pluginMap.get(entry.service);
            if (plugin != null) {
                shouldAllowRequest = plugin.shouldAllowBridgeAccess(url);
                if (shouldAllowRequest != null) {
                    break;
                }
            }
        }
        if (shouldAllowRequest == null) {
            return true; // allow by default...
        }

        // allowed is always true at this point, so the result equals the plugin's answer.
        return allowed && shouldAllowRequest;
    }

    // configuration 설정에 따라 플러그인 접근을 확인한 뒤 실행한다.
    public void exec(String service, String action, String callbackId, String rawArgs) {

        // The configuration is fetched on every bridge call, so its current state applies to each
        // call.
        Configuration configuration = ConfigurationHolder.getInstance(ctx);
        boolean hasPlugin = false;
        String pluginValue = "";
        String disabledMsg = "";

        // Each branch matches the service against an enum constant's name and reads that
        // constant's plugin entry. The "enable" value is trimmed and lowercased, so " TRUE "
        // becomes "true".
        if (service.equals(MXPWrapperUtil.pluginAction.BAppComm.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.BAppComm.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.BAppComm.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.BAppComm.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.BBarcode.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.BBarcode.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.BBarcode.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.BBarcode.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.Camera.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.Camera.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.Camera.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.Camera.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.Capture.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.Capture.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.Capture.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.Capture.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.Contacts.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.Contacts.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.Contacts.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.Contacts.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.Geolocation.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.Geolocation.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.Geolocation.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.Geolocation.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.BLbs.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.BLbs.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.BLbs.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.BLbs.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.Logger.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.Logger.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.Logger.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.Logger.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.Crypto.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.Crypto.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.Crypto.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.Crypto.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.BLocalNotification.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.BLocalNotification.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.BLocalNotification.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.BLocalNotification.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.LockPlugin.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.LockPlugin.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.LockPlugin.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.LockPlugin.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        }else if (service.equals(MXPWrapperUtil.pluginAction.SignaturePlugin.name())){
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.SignaturePlugin.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.SignaturePlugin.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.SignaturePlugin.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.Media.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.Media.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.Media.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.Media.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.Notification.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.Notification.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.Notification.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.Notification.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.Bnfc.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.Bnfc.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.Bnfc.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            disabledMsg = MXPWrapperUtil.pluginAction.Bnfc.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        } else if (service.equals(MXPWrapperUtil.pluginAction.Push.name())) {
            hasPlugin = configuration.hasPlugin(MXPWrapperUtil.pluginAction.Push.getPluginName());
            pluginValue = configuration.getPluginValue(MXPWrapperUtil.pluginAction.Push.getPluginName(), "enable").trim().toLowerCase(Locale.ENGLISH);
            // Only Push turns an empty "enable" value into "false", so it runs only when
            // explicitly enabled. For other services an empty value counts as enabled.
            if ("".equals(pluginValue)) {
                pluginValue = "false";
            }
            disabledMsg = MXPWrapperUtil.pluginAction.Push.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage();
        }
        else {
            // Services not listed above skip the configuration check entirely.
            hasPlugin = true;
            pluginValue = "";
            disabledMsg = "";
        }

        // 특정 플러그인이 비활성화되어있는 경우 configuration xml에 따라 접근을 제어한다.
        if(!hasPlugin) { // cofiguration.xml 에서 plugin 자체가 없는 경우
            MxpLogger.getInstance().debug(disabledMsg);

            if(!service.equals(MXPWrapperUtil.pluginAction.Logger.name())) // Logger Plugin 은 예외로 적용
                return;
        } else if(!"".equals(pluginValue) && !"true".equals(pluginValue)) { // 해당 설정값이 true 가 아닐 경우 접근을 막기 위함.
            MxpLogger.getInstance().debug(disabledMsg);

            if(!service.equals(MXPWrapperUtil.pluginAction.Logger.name())) // Logger Plugin 은 예외로 적용
                return;
        }

        // 네이티브 브릿지 시작 시점을 profile 로그로 남긴다. (apptype 2: 네이티브)
        MxpLogger.profile("2", "Native", "Native Engine", String.valueOf(System.currentTimeMillis()), callbackId, service, action, rawArgs);
        // The native plugin handler sees every call that passes the gate. Returning false consumes
        // the call, and Cordova's exec is then skipped.
        if (MXPApplication.getNativePluginHandler(ctx).onBridgeExecute((MXPBaseActivity) ctx, mxpWebview, service, action, callbackId, rawArgs)) {
            super.exec(service, action, callbackId, rawArgs);
        }
    }
}
