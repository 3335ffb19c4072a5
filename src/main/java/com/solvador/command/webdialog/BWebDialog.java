/*
 * Exposes a native web dialog to JavaScript as a Cordova plugin. execute dispatches on the action
 * name: it can open WebDialogActivity for a URL, record data for the close callback, close the
 * hosting activity, or set and read the header title and left/right button properties. Opening
 * resolves relative URLs against the local www directory, parses the option object into
 * WebDialogProperties passed with the intent, and seeds the shared WebDialogPropertyMaps that the
 * get actions later read. Setters parse the JSON, post the view changes to the UI thread, record
 * each applied value in the matching map, and answer from the uiUpdateSucceeded flag after a
 * one-second wait. When the started activity returns RESULT_OK under the open request code,
 * onActivityResult calls the stored JavaScript function with the static close callback data.
 */
package com.solvador.command.webdialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.layout.WindowFlagHelper;
import com.solvador.command.orientation.OrientationLocker;
import com.solvador.command.webdialog.model.WebDialogButtonProperties;
import com.solvador.command.webdialog.model.WebDialogCustomProperties;
import com.solvador.command.webdialog.model.WebDialogProperties;
import com.solvador.command.webdialog.model.WebDialogTitleProperties;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.MXPNativePluginHandler;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.ColorUtil;
import com.solvador.util.UpdateUtil;

import java.io.File;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BWebDialog extends CordovaPlugin {
    private final String logTag = "BWebDialog";

    /**
     * Host activity, cast to MxpActivity in initialize; its root layout is searched by view id on
     * every setter and getter call.
     */
    private MxpActivity activity = null;
    private WebView webView = null;
    private LinearLayout rootLayout = null;
    /**
     * Outcome of the most recent UI-thread property update. The posted lambdas write it, and the
     * calling thread reads it after its wait. Because it is not reset per call, a call that posts
     * nothing reports the previous call's result.
     */
    private boolean uiUpdateSucceeded = false;
    /**
     * Name of the JavaScript function to call on close; each open overwrites it, and
     * onActivityResult reads it.
     */
    private String pendingCloseCallback = null;

    /**
     * Static, so it is shared by every BWebDialog instance in the process: data stored through one
     * instance is what another instance's onActivityResult passes to the close callback.
     */
    private static JSONObject closeCallbackData;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast throws if the Cordova activity is not an MxpActivity; the web view and root
        // layout are cached before the base class is initialised.
        this.activity = (MxpActivity) cordova.getActivity();
        this.webView = (WebView) webView.getEngine().getView();
        this.rootLayout = activity.getRootLayout();
        super.initialize(cordova, webView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Synchronized on the class so that writes from open, setCloseCallbackData and close are
     * serialized; null means no data, which the close callback then receives as the literal null.
     */
    private static synchronized void storeCloseCallbackData(JSONObject jsonObject) {
        closeCallbackData = jsonObject;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        LogUtil.log(logTag, "execute call, action : " + action + ", data : " + data.toString());

        try {
            switch (action) {
            case "open" : {
                // Runs before any map is filled for this dialog, so the header values below are
                // written into maps prepared for this open call.
                WebDialogPropertyMaps.reset();
                Intent currentIntent = new Intent(activity, WebDialogActivity.class);
                WebDialogProperties webDialogProperties = new WebDialogProperties();

                // The current requested orientation is recorded before the dialog starts;
                // onActivityResult later locks the activity back to OrientationLocker.orientation.
                int originalOrientation = activity.getRequestedOrientation();
                OrientationLocker.setOrientation(originalOrientation);

                // Clears data left by an earlier dialog, so a dialog closed without
                // setCloseCallbackData passes null to its callback.
                storeCloseCallbackData(null);

                String url = data.getString(0);
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    if (MxpBaseProperties.useResourcePatch || R2DeviceEngineStatus.isDebuggable) {
                        url = "file://" + UpdateUtil.baseDir.toString() + File.separator + UpdateUtil.wwwDirName + File.separator + url;
                    } else {
                        url = "file:///android_asset/www/" + url;
                    }
                }

                // Arguments are positional: 0 is the URL, 1 is the option object, 2 is the close
                // callback name; a missing or wrongly typed argument throws JSONException.
                JSONObject optionObject = data.getJSONObject(1);
                String closeCB = data.getString(2);
                pendingCloseCallback = closeCB;

                LogUtil.log(logTag, "option = " + optionObject.toString());

                currentIntent.putExtra(WebDialogPropertyKeys.urlKey, url);
                currentIntent.putExtra(WebDialogPropertyKeys.closeCBKey, closeCB);
                currentIntent.putExtra(WebDialogPropertyKeys.isInvokeKey, true);
                currentIntent.putExtra(WebDialogPropertyKeys.webDialogCallKey, true);

                // Plain header texts seed the maps first. A matching custom block below clears the
                // map and replaces these values, so for example custom.headerTitle.text wins over
                // headerTitleText.
                webDialogProperties.headerTitleText = optString(optionObject, WebDialogPropertyKeys.headerTitleTextKey);
                if (webDialogProperties.headerTitleText != null) {
                    WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.textKey, webDialogProperties.headerTitleText);
                }

                webDialogProperties.headerBackButtonText = optString(optionObject, WebDialogPropertyKeys.headerBackButtonTextKey);
                if (webDialogProperties.headerBackButtonText != null) {
                    WebDialogPropertyMaps.leftButtonMap.put(WebDialogPropertyKeys.textKey, webDialogProperties.headerBackButtonText);
                }

                webDialogProperties.headerCloseButtonText = optString(optionObject, WebDialogPropertyKeys.headerCloseButtonTextKey);
                if (webDialogProperties.headerCloseButtonText != null) {
                    WebDialogPropertyMaps.rightButtonMap.put(WebDialogPropertyKeys.textKey, webDialogProperties.headerCloseButtonText);
                }

                // The footer texts and the header alignment travel only in the properties extra
                // and are not mirrored into any map.
                webDialogProperties.footerBackButtonText = optString(optionObject, WebDialogPropertyKeys.footerBackButtonTextKey);
                webDialogProperties.footerForwardButtonText = optString(optionObject, WebDialogPropertyKeys.footerForwardButtonTextKey);
                webDialogProperties.footerSystemBrowserButtonText = optString(optionObject, WebDialogPropertyKeys.footerSystemBrowserButtonTextKey);
                webDialogProperties.headerTextAlign = optString(optionObject, WebDialogPropertyKeys.headerTextAlignKey);

                // getJSONObject throws if custom is present but is not an object, which fails the
                // whole open call with an ERROR result.
                if (hasValue(optionObject, WebDialogPropertyKeys.customKey)) {
                    JSONObject customPropertyData = optionObject.getJSONObject(WebDialogPropertyKeys.customKey);
                    WebDialogCustomProperties customProperties = new WebDialogCustomProperties();

                    if (hasValue(customPropertyData, WebDialogPropertyKeys.headerTitleKey)) {
                        WebDialogPropertyMaps.titleMap.clear();
                        customProperties.headerTitle = parseTitleProperties(customPropertyData.getJSONObject(WebDialogPropertyKeys.headerTitleKey));
                        WebDialogTitleProperties titleProperties = customProperties.headerTitle;

                        if (titleProperties.text != null) {
                            WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.textKey, titleProperties.text);
                        }
                        if (titleProperties.image != null) {
                            WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.imageKey, titleProperties.image);
                        }
                        if (titleProperties.font != null) {
                            WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.fontKey, titleProperties.font);
                        }
                        // -1 is optInt's marker for an absent size, so 0 or any other given value
                        // is stored as is.
                        if (titleProperties.fontSize != -1) {
                            WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.fontSizeKey, titleProperties.fontSize);
                        }
                        if (titleProperties.textColor != null) {
                            WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.textColorKey, titleProperties.textColor);
                        }
                        if (titleProperties.backgroundColor != null) {
                            WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.backgroundColorKey, titleProperties.backgroundColor);
                        }
                        if (titleProperties.textAlign != null) {
                            WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.textAlignKey, titleProperties.textAlign);
                        }
                        if (titleProperties.autoScrollDirection != null) {
                            WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.autoScrollDirectionKey, titleProperties.autoScrollDirection);
                        }
                        // parseTitleProperties defaults visible to "true", so this branch always
                        // stores a visibility.
                        if (titleProperties.visible != null) {
                            WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.visibleKey, titleProperties.visible);
                        }
                    }

                    if (hasValue(customPropertyData, WebDialogPropertyKeys.headerLeftButtonKey)) {
                        WebDialogPropertyMaps.leftButtonMap.clear();
                        customProperties.headerLeftButton = parseButtonProperties(customPropertyData.getJSONObject(WebDialogPropertyKeys.headerLeftButtonKey));
                        WebDialogButtonProperties leftButtonProperties = customProperties.headerLeftButton;
                        // Only the map is filled here; the views do not exist yet, and the
                        // useCustomClickEvent flag is carried only in the properties object.
                        putButtonProperties(WebDialogPropertyMaps.leftButtonMap, leftButtonProperties);
                    }

                    if (hasValue(customPropertyData, WebDialogPropertyKeys.headerRightButtonKey)) {
                        WebDialogPropertyMaps.rightButtonMap.clear();
                        customProperties.headerRightButton = parseButtonProperties(customPropertyData.getJSONObject(WebDialogPropertyKeys.headerRightButtonKey));
                        WebDialogButtonProperties rightButtonProperties = customProperties.headerRightButton;
                        putButtonProperties(WebDialogPropertyMaps.rightButtonMap, rightButtonProperties);
                    }

                    // Applied after the custom title, so headerColor overrides any backgroundColor
                    // given inside custom.headerTitle.
                    if (hasValue(customPropertyData, WebDialogPropertyKeys.headerColorKey)) {
                        customProperties.headerColor = customPropertyData.getString(WebDialogPropertyKeys.headerColorKey);
                        WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.backgroundColorKey, customProperties.headerColor);
                    }

                    webDialogProperties.custom = customProperties;
                }

                // For these keys, an empty JSON object ("{}" as text) counts as absent, just like
                // missing, null or empty values.
                webDialogProperties.argument = getNonEmptyString(optionObject, WebDialogPropertyKeys.argumentKey);
                webDialogProperties.autoScrollDirection = getNonEmptyString(optionObject, WebDialogPropertyKeys.autoScrollDirectionKey);

                // useOldTheme keeps its default unless the value is present and not an empty
                // object; optBoolean then yields false for anything that cannot be read as a
                // boolean.
                if (hasValue(optionObject, WebDialogPropertyKeys.useOldThemeKey) && !"{}".equals(optionObject.getString(WebDialogPropertyKeys.useOldThemeKey))) {
                    webDialogProperties.useOldTheme = optionObject.optBoolean(WebDialogPropertyKeys.useOldThemeKey, false);
                }

                if (hasValue(optionObject, WebDialogPropertyKeys.reqHeaderValuesKey)) {
                    JSONObject headerValues = optionObject.getJSONObject(WebDialogPropertyKeys.reqHeaderValuesKey);
                    // The request headers object is handed over as its JSON text, not as a parsed
                    // map.
                    webDialogProperties.reqHeaderValues = headerValues.toString();
                }

                currentIntent.putExtra(WebDialogPropertyKeys.propertiesKey, webDialogProperties);
                // This request code is the one onActivityResult checks before calling the close
                // callback.
                cordova.startActivityForResult(this, currentIntent, 3920349);
                // Success is reported as soon as the activity is launched; the close result
                // reaches JavaScript later through the named callback.
                callbackContext.success();
                break;
            }
            case "setCloseCallbackData" : {
                JSONObject callbackData = data.getJSONObject(0);
                storeCloseCallbackData(callbackData);
                callbackContext.success();
                return true;
            }
            case "close" : {
                MXPBaseActivity mxpBaseActivity = (MXPBaseActivity) cordova.getActivity();
                // The close notification is queued on the web view's thread and runs after this
                // method returns, so it reads the URL that is current at that moment.
                webView.post(() -> {
                    MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(mxpBaseActivity);
                    handler.onWebViewClose(mxpBaseActivity, webView, webView.getUrl());
                });

                // Close data is optional; without it, whatever setCloseCallbackData stored
                // earlier, or null, is what the callback receives.
                if (data.length() > 0) {
                    JSONObject closeData = data.getJSONObject(0);
                    storeCloseCallbackData(closeData);
                }

                // Finishes the activity hosting this plugin instance, which lets the activity that
                // opened it receive onActivityResult.
                this.activity.finish();
                callbackContext.success();
                return true;
            }
            case "setHeaderTitleProperties" : {
                return applyHeaderTitle(data, callbackContext);
            }
            case "setHeaderLeftButtonProperties" : {
                return applyButtonProperties(data, callbackContext, WebDialogActivity.getLeftButtonId(), WebDialogPropertyMaps.leftButtonMap);
            }
            case "setHeaderRightButtonProperties" : {
                return applyButtonProperties(data, callbackContext, WebDialogActivity.getRightButtonId(), WebDialogPropertyMaps.rightButtonMap);
            }
            case "getHeaderTitleProperties" : {
                return returnProperties(callbackContext, WebDialogPropertyMaps.titleMap, WebDialogActivity.getTitleViewId());
            }
            case "getHeaderLeftButtonProperties" : {
                return returnProperties(callbackContext, WebDialogPropertyMaps.leftButtonMap, WebDialogActivity.getLeftButtonId());
            }
            case "getHeaderRightButtonProperties" : {
                return returnProperties(callbackContext, WebDialogPropertyMaps.rightButtonMap, WebDialogActivity.getRightButtonId());
            }
            // Unknown actions get an ERROR result with no message.
            default : {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                break;
            }
            }
            return true;
        } catch (JSONException e) {
            handleJsonError(e, callbackContext);
            return true;
        }
    }

    /**
     * Applies header title properties and syncs them with the web dialog property map.
     */
    private boolean applyHeaderTitle(JSONArray data, CallbackContext callbackContext) {
        // When no data is given or there is no header (no title scroll view), nothing is posted
        // and the callback reports the last stored uiUpdateSucceeded value.
        if (data.length() > 0 && activity.getRootLayout().findViewById(WebDialogActivity.getScrollViewId()) != null) {
            // Run UI update on main thread
            activity.runOnUiThread(() -> {
                // Runs on the UI thread, so a parse error here is caught locally and only clears
                // uiUpdateSucceeded; it is never thrown back to execute.
                try {
                    WebDialogTitleProperties titleProperties = parseTitleProperties(data.getJSONObject(0));

                    LinearLayout rootView = activity.getRootLayout();
                    final TextView titleTextView = rootView.findViewById(WebDialogActivity.getTitleViewId());
                    final HorizontalScrollView scrollView = rootView.findViewById(WebDialogActivity.getScrollViewId());

                    // When only a direction is given, scrolling starts against the text already
                    // shown; the direction is stored either way.
                    final String currentScrollDirection = titleProperties.autoScrollDirection;
                    if (currentScrollDirection != null) {
                        if (WebDialogTextHelper.isTextOverflowing(titleTextView, activity)) {
                            WebDialogTextHelper.startTextScroll(titleTextView, currentScrollDirection);
                        }
                        WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.autoScrollDirectionKey, currentScrollDirection);
                    }

                    final String titleText = titleProperties.text;
                    final String scrollDirection = titleProperties.autoScrollDirection;
                    // The title text is restored inside the scroll view before it is replaced,
                    // then the scroll is restarted if the new text overflows. This passes the same
                    // direction, which is null when none was given.
                    if (titleText != null) {
                        WebDialogTextHelper.restoreTextInScrollView(titleTextView, scrollView);
                        titleTextView.setText(titleText);
                        if (WebDialogTextHelper.isTextOverflowing(titleTextView, activity)) {
                            WebDialogTextHelper.startTextScroll(titleTextView, scrollDirection);
                        }
                        WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.textKey, titleText);
                    }

                    // Each apply helper changes the view and writes the map only when its value is
                    // usable. Visibility is the exception: it is always written.
                    applyImage(titleProperties.image, titleTextView, WebDialogPropertyMaps.titleMap);
                    applyFont(titleProperties.font, titleTextView, WebDialogPropertyMaps.titleMap);
                    applyFontSize(titleProperties.fontSize, titleTextView, WebDialogPropertyMaps.titleMap);
                    applyTextColor(titleProperties.textColor, titleTextView, WebDialogPropertyMaps.titleMap);

                    String backgroundColor = titleProperties.backgroundColor;
                    if (backgroundColor != null) {
                        // The background belongs to the header RelativeLayout that holds the
                        // title's scroll view and its FrameLayout; it is changed only when that
                        // view is a RelativeLayout, and the map is updated only in that case.
                        ViewParent parent = titleTextView.getParent().getParent().getParent();
                        if (parent instanceof RelativeLayout) {
                            ((RelativeLayout) parent).setBackgroundColor(ColorUtil.parseColor(backgroundColor));
                            WebDialogPropertyMaps.titleMap.put(WebDialogPropertyKeys.backgroundColorKey, backgroundColor);
                        }
                    }

                    applyVisible(titleProperties.visible, titleTextView, WebDialogPropertyMaps.titleMap);
                    applyTextAlign(titleProperties.textAlign, titleTextView, WebDialogPropertyMaps.titleMap);

                    uiUpdateSucceeded = true;
                } catch (JSONException e) {
                    reportError(e);
                    uiUpdateSucceeded = false;
                }
            });

            // Give the UI thread one second to apply the changes
            try {
                // Blocks the calling thread for one second; the result below is whatever
                // uiUpdateSucceeded holds once the wait ends.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                uiUpdateSucceeded = false;
            }
        }

        if (uiUpdateSucceeded) {
            callbackContext.success();
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
        return true;
    }

    /**
     * Applies button properties for the header and stores them in the provided map.
     */
    private boolean applyButtonProperties(JSONArray data, CallbackContext callbackContext, final int buttonViewId, Map<String, Object> propertyMap) {
        // Nothing is posted when there are no arguments or the button is not in the current
        // layout; the result is then the value left by the previous update.
        if (data.length() > 0 && this.activity.getRootLayout().findViewById(buttonViewId) != null) {
            this.activity.runOnUiThread(() -> {
                try {
                    TextView buttonView = this.activity.getRootLayout().findViewById(buttonViewId);
                    // Parsing happens inside the UI-thread lambda, so malformed properties show up
                    // only as a false uiUpdateSucceeded.
                    WebDialogButtonProperties buttonProperties = parseButtonProperties(data.getJSONObject(0));

                    String buttonText = buttonProperties.text;
                    if (buttonText != null) {
                        buttonView.setText(buttonText);
                        propertyMap.put(WebDialogPropertyKeys.textKey, buttonText);
                    }

                    applyImage(buttonProperties.image, buttonView, propertyMap);
                    applyFont(buttonProperties.font, buttonView, propertyMap);
                    applyFontSize(buttonProperties.fontSize, buttonView, propertyMap);
                    applyTextColor(buttonProperties.textColor, buttonView, propertyMap);

                    String highlightedImage = buttonProperties.highlightedImage;
                    // The press highlight is installed only for png, jpg or jpeg names, and only
                    // then is highlightedImage stored in the map.
                    if (isImageFile(highlightedImage)) {
                        buttonView.setOnTouchListener((view, event) -> {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // On press, the highlighted drawable replaces the button
                                // background.
                                buttonView.setBackgroundResource(getDrawableId(highlightedImage, this.activity));
                                break;
                            case MotionEvent.ACTION_UP:
                                // On release, the background returns to the image id
                                // WebDialogActivity keeps for the left or right button; -1 means
                                // it has none, and the highlighted image stays.
                                int imageId = buttonViewId == WebDialogActivity.getLeftButtonId() ? WebDialogActivity.getLeftButtonImageId() : WebDialogActivity.getRightButtonImageId();
                                if (imageId != -1) {
                                    buttonView.setBackgroundResource(imageId);
                                }
                                break;
                            default:
                                // Other touch actions make no change and skip the invalidate.
                                return false;
                            }

                            buttonView.invalidate();
                            // Returning false leaves the event unconsumed, so the button's normal
                            // click handling still runs.
                            return false;
                        });
                        propertyMap.put(WebDialogPropertyKeys.highlightedImageKey, highlightedImage);
                    }

                    applyVisible(buttonProperties.visible, buttonView, propertyMap);
                    applyTextAlign(buttonProperties.textAlign, buttonView, propertyMap);

                    uiUpdateSucceeded = true;
                } catch (JSONException e) {
                    reportError(e);
                    uiUpdateSucceeded = false;
                }
            });

            try {
                // Same one-second wait as for the title; the reported result depends on the
                // UI-thread work having finished by then.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                uiUpdateSucceeded = false;
            }
        }

        if (uiUpdateSucceeded) {
            callbackContext.success();
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
        return true;
    }

    /**
     * Returns stored properties for the specified view id.
     */
    private boolean returnProperties(CallbackContext callbackContext, Map<String, Object> propertyMap, final int buttonViewId) {
        // An error is returned when the view is not on screen (the web view can share the title's
        // id) or nothing has been stored for it yet.
        if (!(this.activity.getRootLayout().findViewById(buttonViewId) instanceof TextView) || propertyMap.isEmpty()) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            return true;
        }

        try {
            // Only a fixed set of keys is copied, each only if the map holds it; values go out in
            // the form they were stored in, such as "true"/"false" strings for visibility.
            JSONObject respData = new JSONObject();
            copyIfPresent(respData, WebDialogPropertyKeys.textKey, propertyMap);
            copyIfPresent(respData, WebDialogPropertyKeys.visibleKey, propertyMap);
            copyIfPresent(respData, WebDialogPropertyKeys.fontSizeKey, propertyMap);
            copyIfPresent(respData, WebDialogPropertyKeys.imageKey, propertyMap);
            copyIfPresent(respData, WebDialogPropertyKeys.fontKey, propertyMap);
            copyIfPresent(respData, WebDialogPropertyKeys.textColorKey, propertyMap);
            copyIfPresent(respData, WebDialogPropertyKeys.textAlignKey, propertyMap);

            // The maps are matched by identity against the shared static maps, not by content.
            if (propertyMap == WebDialogPropertyMaps.titleMap) {
                copyIfPresent(respData, WebDialogPropertyKeys.autoScrollDirectionKey, propertyMap);
                copyIfPresent(respData, WebDialogPropertyKeys.backgroundColorKey, propertyMap);
            }

            if (propertyMap == WebDialogPropertyMaps.leftButtonMap || propertyMap == WebDialogPropertyMaps.rightButtonMap) {
                copyIfPresent(respData, WebDialogPropertyKeys.highlightedImageKey, propertyMap);
            }

            callbackContext.success(respData);
        } catch (JSONException e) {
            handleJsonError(e, callbackContext);
        }

        return true;
    }

    /**
     * Sends the exception to the report handler and also writes it to the log.
     */
    private static void reportError(Exception e) {
        MXPReportHandler.getInstance().reportException(e);
        LogUtil.log("BWebDialog", e);
    }

    /**
     * The ERROR result carries no message, so the JavaScript side cannot tell which key failed.
     */
    private void handleJsonError(JSONException e, CallbackContext callbackContext) {
        reportError(e);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
    }

    private static void applyTextColor(String textColor, TextView view, Map<String, Object> propertyMap) {
        if (textColor != null) {
            // The map keeps the caller's original colour string, not the parsed colour value.
            view.setTextColor(ColorUtil.parseColor(textColor));
            propertyMap.put(WebDialogPropertyKeys.textColorKey, textColor);
        }
    }

    private static void applyFontSize(float fontSize, TextView view, Map<String, Object> propertyMap) {
        // Non-positive sizes are ignored, which covers the -1 absence marker and 0. Sizes are
        // applied in density-independent pixels; for example, 16 gives 16dp text.
        if (fontSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            propertyMap.put(WebDialogPropertyKeys.fontSizeKey, fontSize);
        }
    }

    private static void applyFont(String font, TextView view, Map<String, Object> propertyMap) {
        if (font != null) {
            // Typeface.create with a family name that the system does not know returns the default
            // typeface, so an unknown font changes nothing visible but is still stored.
            Typeface typeface = Typeface.create(font, Typeface.NORMAL);
            view.setTypeface(typeface);
            propertyMap.put(WebDialogPropertyKeys.fontKey, font);
        }
    }

    private void applyImage(String image, TextView view, Map<String, Object> propertyMap) {
        // Only recognised image file names are applied; the background is looked up as a drawable
        // resource named after the file.
        if (isImageFile(image)) {
            view.setBackgroundResource(getDrawableId(image, this.activity));
            propertyMap.put(WebDialogPropertyKeys.imageKey, image);
        }
    }

    private static boolean isImageFile(String path) {
        // Matches on the case-insensitive ending, so "Back.PNG" qualifies and "back.gif" does not.
        return path != null && (path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg"));
    }

    private static void applyVisible(String visible, TextView view, Map<String, Object> propertyMap) {
        // Null or "true" in any letter case means visible; any other string hides the view with
        // INVISIBLE, which keeps its layout space. The map always receives "true" or "false".
        boolean isVisible = visible == null || visible.equalsIgnoreCase("true");
        view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        propertyMap.put(WebDialogPropertyKeys.visibleKey, String.valueOf(isVisible));
    }

    private static void applyTextAlign(String textAlign, TextView view, Map<String, Object> propertyMap) {
        if (textAlign != null) {
            int gravity = -1;
            // Only center, left and right are accepted in any letter case, and each keeps the text
            // vertically centred. An unrecognised value returns early, so neither the view nor the
            // map changes.
            switch (textAlign.toLowerCase()) {
            case "center":
                gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                break;
            case "left":
                gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
            case "right":
                gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
            default:
                return;
            }
            view.setGravity(gravity);
            // The caller's original spelling is stored, for example "Center".
            propertyMap.put(WebDialogPropertyKeys.textAlignKey, textAlign);
        }
    }

    private static void copyIfPresent(JSONObject target, String key, Map<String, Object> source) throws JSONException {
        if (source.containsKey(key)) {
            target.put(key, source.get(key));
        }
    }

    /**
     * Mirrors parsed properties into a map without touching any view; this is how the open path
     * records button settings before the dialog exists.
     */
    private static void putButtonProperties(Map<String, Object> propertyMap, WebDialogButtonProperties buttonProperties) {
        if (buttonProperties.text != null) {
            propertyMap.put(WebDialogPropertyKeys.textKey, buttonProperties.text);
        }
        if (buttonProperties.image != null) {
            propertyMap.put(WebDialogPropertyKeys.imageKey, buttonProperties.image);
        }
        if (buttonProperties.font != null) {
            propertyMap.put(WebDialogPropertyKeys.fontKey, buttonProperties.font);
        }
        if (buttonProperties.fontSize != -1) {
            propertyMap.put(WebDialogPropertyKeys.fontSizeKey, buttonProperties.fontSize);
        }
        if (buttonProperties.textColor != null) {
            propertyMap.put(WebDialogPropertyKeys.textColorKey, buttonProperties.textColor);
        }
        if (buttonProperties.highlightedImage != null) {
            propertyMap.put(WebDialogPropertyKeys.highlightedImageKey, buttonProperties.highlightedImage);
        }
        if (buttonProperties.visible != null) {
            propertyMap.put(WebDialogPropertyKeys.visibleKey, buttonProperties.visible);
        }
        if (buttonProperties.textAlign != null) {
            propertyMap.put(WebDialogPropertyKeys.textAlignKey, buttonProperties.textAlign);
        }
    }

    /**
     * Absent keys become null, or -1 for fontSize, and visibility defaults to "true". A
     * non-numeric fontSize throws JSONException.
     */
    private WebDialogTitleProperties parseTitleProperties(JSONObject data) throws JSONException {
        WebDialogTitleProperties props = new WebDialogTitleProperties();
        props.text = optString(data, WebDialogPropertyKeys.textKey);
        props.image = optString(data, WebDialogPropertyKeys.imageKey);
        props.font = optString(data, WebDialogPropertyKeys.fontKey);
        props.fontSize = optInt(data, WebDialogPropertyKeys.fontSizeKey);
        props.textColor = optString(data, WebDialogPropertyKeys.textColorKey);
        props.backgroundColor = optString(data, WebDialogPropertyKeys.backgroundColorKey);
        props.textAlign = optString(data, WebDialogPropertyKeys.textAlignKey);
        props.autoScrollDirection = optString(data, WebDialogPropertyKeys.autoScrollDirectionKey);
        String visible = optString(data, WebDialogPropertyKeys.visibleKey);
        props.visible = visible == null ? "true" : visible;
        return props;
    }

    /**
     * Same defaults as the title parser, plus highlightedImage and useCustomClickEvent, which is
     * false when absent.
     */
    private WebDialogButtonProperties parseButtonProperties(JSONObject data) throws JSONException {
        WebDialogButtonProperties props = new WebDialogButtonProperties();
        props.text = optString(data, WebDialogPropertyKeys.textKey);
        props.image = optString(data, WebDialogPropertyKeys.imageKey);
        props.font = optString(data, WebDialogPropertyKeys.fontKey);
        props.fontSize = optInt(data, WebDialogPropertyKeys.fontSizeKey);
        props.highlightedImage = optString(data, WebDialogPropertyKeys.highlightedImageKey);
        props.textColor = optString(data, WebDialogPropertyKeys.textColorKey);
        props.textAlign = optString(data, WebDialogPropertyKeys.textAlignKey);
        String visible = optString(data, WebDialogPropertyKeys.visibleKey);
        props.visible = visible == null ? "true" : visible;
        props.useCustomClickEvent = optBoolean(data, WebDialogPropertyKeys.useCustomClickEventKey);
        return props;
    }

    private String optString(JSONObject data, String key) throws JSONException {
        // getString returns the text of any value, so a number such as 12 comes back as "12".
        return hasValue(data, key) ? data.getString(key) : null;
    }

    private int optInt(JSONObject data, String key) throws JSONException {
        // getInt also accepts numeric strings such as "14"; text that is not a number throws
        // JSONException.
        return hasValue(data, key) ? data.getInt(key) : -1;
    }

    private boolean optBoolean(JSONObject data, String key) throws JSONException {
        return hasValue(data, key) && data.getBoolean(key);
    }

    private String getNonEmptyString(JSONObject data, String key) throws JSONException {
        String value = hasValue(data, key) ? data.getString(key) : null;
        // An empty JSON object reads as "{}" through getString, and it is mapped to null here.
        return "{}".equals(value) ? null : value;
    }

    private static boolean hasValue(JSONObject data, String key) throws JSONException {
        // A key counts as set only when its value is not JSON null, not the string "null", and not
        // empty. For example, {"text": ""} and {"text": null} both give false.
        return data.has(key) && !"null".equals(data.getString(key)) && !data.getString(key).isEmpty();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Orientation and window flags are reapplied on every activity result, whatever the
        // request code.
        OrientationLocker orientationLocker = new OrientationLocker(activity);
        orientationLocker.lockOrientation(OrientationLocker.orientation);

        WindowFlagHelper windowFlagHelper = new WindowFlagHelper(activity);
        windowFlagHelper.applyWindowFlags();

        if (requestCode == 3920349) {
            if (resultCode == Activity.RESULT_OK) {
                String closeCallbackName = pendingCloseCallback;
                if (closeCallbackName != null) {
                    // Builds a call from the stored function name and the JSON text of the close
                    // data. For example, onClose with {"a":1} produces onClose({"a":1}), and with
                    // no data it produces onClose(null).
                    activity.sendJavascript(closeCallbackName + "(" + closeCallbackData + ")");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static int getDrawableId(String imageFileName, MxpActivity activity) {
        // Strips only the last extension, so "icon.back.png" looks up the drawable named
        // "icon.back".
        int dotIndex = imageFileName.lastIndexOf('.');
        if (dotIndex != -1) {
            imageFileName = imageFileName.substring(0, dotIndex);
        }
        // getIdentifier returns 0 when no drawable has that name; setBackgroundResource(0) then
        // removes the view's background.
        return activity.getResources().getIdentifier(imageFileName, "drawable", activity.getPackageName());
    }
}
