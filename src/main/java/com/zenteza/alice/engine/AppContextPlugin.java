/*
 * Lifecycle hooks the host framework calls through MXPAppContextPluginIF; each hook returns true.
 * onApplicationCreate keeps the application context and logs a phone or tablet guess, and
 * onAppCreate then keeps the activity and resources, so it depends on that context being set
 * first. readSetting fills the shared static config from a settings file through
 * SettingReturnValue.
 */
package com.zenteza.alice.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.app.MXPAppContextPluginIF;
import com.zenteza.alice.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppContextPlugin implements MXPAppContextPluginIF {
	//설정값
	public static EnginConfig config = new EnginConfig();

	//시스템 값
	private Context context = null;
	private Activity activity = null;
	private Resources res = null;

	/**
	 *  Class Start
	 * @param application
	 * 
	 */
	public boolean onApplicationCreate(Application application) {
		Util.dLog("onApplicationCreate");

		this.context = application.getApplicationContext();

		// The shorter screen side in pixels is divided by densityDpi on ints before conversion to
		// float, so the result is whole inches: 1080 px at 420 dpi gives 2, logged as Phone.
		float widthInches = Math.min(this.context.getResources().getDisplayMetrics().widthPixels, this.context.getResources().getDisplayMetrics().heightPixels) / this.context.getResources().getDisplayMetrics().densityDpi;
		if(widthInches <= 2) {
			Util.dLog("Phone :" + widthInches);
		} else {
			Util.dLog("tablet :" + widthInches);
		}

		return true;
	}

	public boolean onConfigurationChange(Application application, Configuration config) {
		return true;
	}

	/**
	 *  Activity OnCreate
	 * @param activity
	 */
	public boolean onAppCreate(MXPBaseActivity activity, Bundle bundle) {
		Util.dLog("onAppCreate001");
		this.activity = activity;
		// Needs this.context from onApplicationCreate; if it has not run, this throws a
		// NullPointerException.
		this.res = this.context.getResources();

		return true;
	}

	private void readSetting(String settingFile) throws UnsupportedEncodingException {
		Util.dLog("readSetting");
		try {
			SettingReturnValue sr = new SettingReturnValue();
			// Util.readText gets the file name and a section key, here the context section holding
			// orientation, debug and capture; a flag missing from its section becomes false
			// through getValue, not the EnginConfig default.
			JSONObject json = Util.readText(this.context, settingFile, config.APPCONTEXT_PLUGIN_CONFIG);
			config.setIsOrientation(sr.getValue(json, config.IS_ORIENTATION));
			config.setIsDebugMode(sr.getValue(json, config.IS_DEBUG_MODE));
			config.setIsCapture(sr.getValue(json,config.IS_CAPTURE));

			json = Util.readText(this.context, settingFile, config.WEBVIEW_PLUGIN_CONFIG);
			config.setIsZoom(sr.getValue(json,config.IS_WEBVIEW_ZOOM));

			Util.dLog("1:"+config.getIsOrientation() + "/:" + config.getIsDebugMode() + "/" + config.getIsZoom());
		} catch (IOException e) {
			Util.dLog("IOException:"+e);
		} catch (JSONException e) {
			Util.dLog("JSONException:"+e);
		} catch (Exception e) {
			Util.dLog("Exception : " + e);
		}
	}

	public boolean onAppBackground(MXPBaseActivity activity) {
		return true;
	}

	public boolean onAppDestroy(MXPBaseActivity activity) {
		return true;
	}
	
	public boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent data) {
		return true;
	}

	public boolean onAppForeground(MXPBaseActivity activity) {
		return true;
	}

	public boolean onAppIntent(MXPBaseActivity activity, Intent intent) {
	    return true;
	}

	public boolean onMemoryLow(Application application) {
		return true;
	}

	public boolean onAppOrientationChange(MXPBaseActivity activity,	Configuration configuration) {
		return true;
	}
}
