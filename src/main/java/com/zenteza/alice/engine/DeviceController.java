/*
 * Applies the flags in AppContextPlugin.config to an activity or WebView: orientation, WebView
 * remote debugging, screenshot blocking and zoom. Each method reads the shared config when called,
 * so settings count only if loaded before the call.
 */
package com.zenteza.alice.engine;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;
import com.zenteza.alice.Util;

import java.lang.reflect.InvocationTargetException;

/*
 * Engine과 관련된 디바이스 제어
 */
public class DeviceController {

	static EnginConfig config = AppContextPlugin.config;
	public static WebView mainWebview;
	public static boolean isFirstWebView = true;

	/**
	 * 화면방향 설정값에 따라 동작
	 * @param activity
	 */
	public static void orientation(MXPBaseActivity activity) {
		Util.dLog("Orientation :" + config.getIsOrientation());
		// When false, the activity's current requested orientation is left untouched.
		if (config.getIsOrientation()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * 디버그 설정값에 따라 동작
	 * @param context
	 */
	public static void debugMode(Context context) {
		Util.dLog("DebugMode :" + config.getIsDebugMode());
		if (config.getIsDebugMode()) {
			// Remote debugging turns on only when the setting is true and the app is built
			// debuggable.
			if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
			{
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
	}

	/**
	 * 스크린 캡처 설정값에 따라 동작
	 * @param activity
	 */
	public static void captureMode(MXPBaseActivity activity) {
		Util.dLog("captureMode :" + config.getIsCapture());
		// capture false adds FLAG_SECURE, blocking screenshots and screen recording of this
		// window.
		if (!config.getIsCapture()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * 웹뷰 줌기능 설정값에 따라 동작
	 * @param webView
	 */
	public static void zoomControllerDisable(WebView[] webView) {
		Util.dLog("ZoomMode :" + config.getIsZoom());
		// Acts only on the first call while zoom is true: it records webView[0] as mainWebview,
		// turns off zoom and wide viewport, then clears isFirstWebView so later WebViews are left
		// alone.
		if (isFirstWebView && config.getIsZoom()) {
			mainWebview = webView[0];
			Util.dLog("줌인기능 활성화:" + isFirstWebView);
			WebSettings ws = webView[0].getSettings();

			Class webSettings = ws.getClass();
			try {
				// Found by name through reflection; a lookup or invocation failure is printed and
				// the remaining settings still apply.
				java.lang.reflect.Method method = webSettings.getMethod("setDisplayZoomControls", new Class[] { boolean.class });
				method.invoke(mainWebview.getSettings(), false);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			ws.setSupportZoom(false);
			ws.setUseWideViewPort(false);
			isFirstWebView = false;
		}

	}

}
