/*
 * Cordova plugin entry point that upper-cases the action name sent from JavaScript and passes the
 * arguments to one of several static helper classes, each returning a JSONObject. A non-empty
 * result goes back through the callback at once. An empty one leaves the callback open with
 * NO_RESULT so that a later result can still be delivered. The static fields hold the loading
 * dialog, its image view and the main-thread handler, which the loading helpers share across
 * calls. isFirstLoading makes the first image-loading call drop whatever dialog it inherited.
 */
package com.zenteza.alice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileUtil extends CordovaPlugin{
	
	/**
	 * Public request codes for activity results; in this class onActivityResult only logs whatever
	 * code it receives.
	 */
	public final static int REQUEST_INSTALL = 1;
	public final static int REQUEST_CHOOSE_FILE = 2;

    static HandlerThread toastThread = new HandlerThread("MXP Plugin Handler Thread Toast");
	public static Dialog mDialog;
	static ImageView ivProbar;
	static ProgressBar mProbar;
	/**
	 * Created lazily on the main looper by PluginsImageLoading.imgLoading and kept for every later
	 * call.
	 */
	public static Handler mHandler;
	static Handler mtHandler = null;
	/**
	 * Starts true and is cleared by the first imgLoading run, which then discards the dialog
	 * copied from mDialog.
	 */
	public static boolean isFirstLoading = true;
	
	String ReturnCallbackId = null;
	/**
	 * Reassigned to the Cordova activity on every execute call, before any helper uses it.
	 */
	Activity context;
	

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		PluginResult r;
		// Takes the shorter screen side, so the value is the same in portrait and landscape.
		final int portrait_width_pixel = Math.min(cordova.getActivity().getResources().getDisplayMetrics().widthPixels, cordova.getActivity().getResources().getDisplayMetrics().heightPixels);
		final int dots_per_virtual_inch = cordova.getActivity().getResources().getDisplayMetrics().densityDpi;
		// Both operands are int, so the quotient is truncated before widening to float: 1080 px at
		// 480 dpi gives 2, and 1000 px at 480 dpi also gives 2, so both are logged as a phone.
		final float virtual_width_inch = portrait_width_pixel / dots_per_virtual_inch;
		final float c = (float) 4;
		
		context = cordova.getActivity();

		Util.dLog("Alice portrait_width_pixel :"+portrait_width_pixel);
		Util.dLog("Alice dots_per_virtual_inch :"+dots_per_virtual_inch);
		Log.d("EnginePlugin", "Alice virutal_width_inch:"+virtual_width_inch);
		Log.d("EnginePlugin", "Alice c:"+c);

		// The phone or tablet classification is only logged; it does not change which helper runs.
		if(virtual_width_inch <= 2.0f){
			Util.dLog("Alice Phone :"+virtual_width_inch);
		}else{
			Util.dLog("Alice tablet :"+virtual_width_inch);
		}	

		// 플러그인 액션 값
		String sPluginAction = action.toUpperCase();
		Util.dLog("action:"+sPluginAction);
		JSONObject result = null;
		// Any exception from a helper or from args.getString becomes the false result here instead
		// of reaching Cordova.
		try {

			if(sPluginAction.equals(ACTION_INSTALLED_APP)){
				result = PluginsInstall.isInstalled(context, args);
			}else if(sPluginAction.equals(ACTION_INSTALLED_ARR_APP)){
				result = PluginsInstall.isInstalledArr(context, args);
			}else if(sPluginAction.equals(ACTION_BACK_IMAGE_CAPTURE)){
				result = PluginsImage.saveDisplay(context, args);
			}else if(sPluginAction.equals(ACTION_INSTALL_APK)){
				result = PluginsInstall.installApk(context, args);
			}else if(sPluginAction.equals(ACTION_SHORTCUT)){
				result = PluginsShortcut.shortcut(args, context, context);
			}else if(sPluginAction.equals(ACTION_ADD_SHORTCUT)){
				result = PluginsShortcut.addShortcut(args, context, context);
			}else if(sPluginAction.equals(ACTION_DEL_SHORTCUT)){
				result = PluginsShortcut.removeShortcut(context, context);
			}else if(sPluginAction.equals(ACTION_OPEN_BROWSER)){
				result = PluginsUtil.browser(args, context);
			}
			else if(sPluginAction.equals(ACTION_FILE_LINK)){
				result = PluginsFileLink.openFileLinkApp(args, context);
			}

			else if(sPluginAction.equals(ACTION_SHOW_TOAST)){
				result = PluginsUtil.alcToast(args, context);
			}else if(sPluginAction.equals(ACTION_SHOW_FULLLOADING)){
				result = PluginsLoading.fullLoading(args, context);
			}else if(sPluginAction.equals(ACTION_LOADING_IMG)){
				result = PluginsImageLoading.imgLoading(args, context);
			}
			else if(sPluginAction.equals(ACTION_ENCRYPTION_SHA512)){
				result = PluginsUtil.encryptSHA512(args);
			}
			else if(sPluginAction.equals(ACTION_OPEN_WEBVIEW)){
				result = PluginsWebView.openWebViewer(args, context);
			}
			else if(sPluginAction.equals(ACTION_BROADCAST)){
				result = PluginsUtil.sendBroadcast(args, context);
			}else if(sPluginAction.equals(ACTION_ADD_CONTACT)){
				result = PluginsUtil.saveContact(args, context);
			}else if(sPluginAction.equals(ACTION_SCREEN_BRIGHTNESS)){
				result = PluginsUtil.screenBrightness(args, context);
			}else if(sPluginAction.equals(ACTION_SECURITY_AES256)){
				result = PluginsAES256Util.encryptAES256(args);
			}
			// 다운로드 페이지 이동
			else if(sPluginAction.equals(ACTION_DOWNLOAD_FROM_STORE)){
				// Only the first argument is passed on; if it is missing, a JSONException is
				// thrown and the catch below returns false.
				result = PluginsIntent.openDownloadPage(context, args.getString(0));

			}
			else{
				// Unknown actions still make execute return true, with a failure payload rather
				// than an invalid-action error.
				result = Util.returnData(false);
			}
			Util.dLog("result :"+result+"/"+result.length());
		}catch(Exception e) {
			result = Util.returnData(false);
		}

		// An empty JSONObject signals asynchronous work: NO_RESULT with keepCallback keeps the
		// JavaScript callback registered so a later result can still reach it. Any non-empty
		// object, including a failure payload, is passed to success.
		if(result.length() != 0) {
			callbackContext.success(result);
			return true;
		}else{

			Util.dLog("비동기 시작~~~~");
			r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);
			callbackContext.sendPluginResult(r);
			return true;
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
		super.onRestoreStateForActivityResult(state, callbackContext);
	}

	/**
	 * Hands the result to the base plugin and then only logs the request and result codes; no
	 * pending callback is answered here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("MobileUtil requestCode:", requestCode+"");
		Log.e("MobileUtil resultCode:", resultCode+"");
	}

	/**
	 * Action
	 */
	//스크린 밝기
	private static final String ACTION_SCREEN_BRIGHTNESS = "BRIGHTNESS";
	//어플리케이션 설치 체크
	private static final String ACTION_INSTALL_APK = "INSTALLAPK";
	/**
	 * Action names are compared after toUpperCase in execute, so "toast" or "Toast" from
	 * JavaScript both match TOAST.
	 */
	private static final String ACTION_INSTALL_APK_CALLBACK = "INSTALLAPKCALLBACK";
	private static final String ACTION_INSTALLED_APP = "ISINSTALLED";
	private static final String ACTION_INSTALLED_ARR_APP = "ISINSTALLEDARR";
	private static final String ACTION_BACK_IMAGE_CAPTURE = "BACKIMAGECAPTURE";
	private static final String ACTION_OPEN_BROWSER = "BROWSER";

	//숏컷 아이콘 설정
	private static final String ACTION_SHORTCUT = "SHORTCUT";
	private static final String ACTION_SHOW_TOAST = "TOAST";
	private static final String ACTION_SHOW_FULLLOADING = "FULLLOADING";
	private static final String ACTION_ADD_SHORTCUT = "ADDSHORTCUT";
	private static final String ACTION_DEL_SHORTCUT = "DELSHORTCUT";
	//이미지 로딩
	private static final String ACTION_LOADING_IMG = "IMGLOADING";
	//encryptSHA512 암호화
	private static final String ACTION_ENCRYPTION_SHA512 = "SHA512";
	//파일 선택
	private static final String ACTION_CHOOSE_FILE = "CHOOSEFILE";

	//웹뷰
	private static final String ACTION_OPEN_WEBVIEW = "OPENWEBVIEW";
	private static final String ACTION_BROADCAST = "BROADCAST";
	private static final String ACTION_CHECK_APP_INSTALL = "CHECKAPPINSTALL";

	//AES256 암호화
	private static final String ACTION_SECURITY_AES256 = "SECURITY256";
	//키패드 활성화
	private static final String ACTION_OPEN_KEYPAD = "OPENKEYPAD";

	private static final String ACTION_FILE_LINK = "FILELINK";
	private static final String ACTION_ADD_CONTACT = "ADDCONTACT";
	/**
	 * Public, unlike the action names, and never compared in execute.
	 */
	public static final String SHARED_SHURTCUT = "shortcut";
	private static final String ACTION_OPEN_APPLICATION = "OPENAPPLICATION";

	private static final String ACTION_DOWNLOAD_FROM_STORE = "DOWNLOADFROMSTORE";
}
