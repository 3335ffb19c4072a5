package com.solvador.plugins;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.solvador.api.MXPCordovaPlugin;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.HashMap;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position of the device from the LocationManager: getLocation [enableHighAccuracy, maximumAge],
 * addWatch [id, enableHighAccuracy], clearWatch [id]. A position is {latitude, longitude, altitude,
 * accuracy, heading, velocity, timestamp}; an error is {code, message} with the W3C PositionError
 * codes.
 */
public class GeoBroker extends CordovaPlugin implements MXPCordovaPlugin {

	/**
	 * These are the W3C PositionError codes. TIMEOUT (3) is never sent because no timeout is kept
	 * here.
	 */
	private static final int PERMISSION_DENIED = 1;
	private static final int POSITION_UNAVAILABLE = 2;

	private final String logTag = "GeoBroker";

	private LocationManager locationManager;
	/**
	 * Pending getLocation calls sit beside the watches, so onReset and onDestroy stop them too.
	 */
	private final HashMap<String, LocationListener> watches = new HashMap<String, LocationListener>();

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		locationManager = (LocationManager) cordova.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		LogUtil.log(logTag, "execute call, action : " + action + ", data : " + args.toString());
		if (action.equals("getLocation")) {
			boolean enableHighAccuracy = args.optBoolean(0);
			// A missing maximumAge is 0, which accepts only a fix from this very millisecond. With
			// 30000, a 12 s old fix is answered from the cache.
			long maximumAge = args.optLong(1);
			String provider = getProvider(enableHighAccuracy, callbackContext);
			if (provider == null) {
				// The error has already been sent. Returning true keeps Cordova from reporting an
				// unknown action.
				return true;
			}
			try {
				Location last = locationManager.getLastKnownLocation(provider);
				// A fix time later than now gives a negative age, so that fix is accepted.
				if (last != null && System.currentTimeMillis() - last.getTime() <= maximumAge) {
					callbackContext.success(toJSON(last));
				} else {
					// The prefix keeps the key of a pending call apart from the page's watch ids.
					requestUpdates("getLocation " + callbackContext.getCallbackId(), provider, true, callbackContext);
				}
			} catch (SecurityException e) {
				sendErrorResult(PERMISSION_DENIED, "Location permission denied.", callbackContext);
			}
		} else if (action.equals("addWatch")) {
			// A missing id throws a JSONException out of execute.
			String id = args.getString(0);
			String provider = getProvider(args.optBoolean(1), callbackContext);
			if (provider != null) {
				// Reusing an id replaces the earlier watch.
				clearWatch(id);
				requestUpdates(id, provider, false, callbackContext);
			}
		} else if (action.equals("clearWatch")) {
			clearWatch(args.getString(0));
			// An unknown id also succeeds.
			callbackContext.success();
		} else {
			return false;
		}
		return true;
	}

	/** Sends the error {code, message} and closes the call. */
	protected void sendErrorResult(int code, String message, CallbackContext callbackContext) {
		JSONObject error = new JSONObject();
		try {
			error.put("code", code);
			error.put("message", message);
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
		}
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
		// keepCallback false makes the page drop a watch callback after its error.
		result.setKeepCallback(false);
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void onReset() {
		// The keys are copied because clearWatch removes entries from the map during the loop.
		for (String id : watches.keySet().toArray(new String[0])) {
			clearWatch(id);
		}
	}

	@Override
	public void onDestroy() {
		onReset();
	}

	/** GPS for high accuracy when it is on, else the network provider; null (and the error sent) when neither is on. */
	private String getProvider(boolean enableHighAccuracy, CallbackContext callbackContext) {
		// GPS comes first only on high accuracy. Otherwise network is preferred, with GPS as the
		// fallback even without high accuracy.
		if (enableHighAccuracy && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		}
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}
		sendErrorResult(POSITION_UNAVAILABLE, "No location provider is enabled.", callbackContext);
		return null;
	}

	/** Listens under the id (a watch id, or a pending getLocation) until cleared, or only once. */
	private void requestUpdates(String id, String provider, boolean once, CallbackContext callbackContext) {
		PositionListener listener = new PositionListener(id, once, callbackContext);
		watches.put(id, listener);
		try {
			// Times and distances of 0 deliver every fix, and the main looper runs the listener on
			// the main thread.
			locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		} catch (SecurityException e) {
			// The entry is removed so that onReset does not later remove a listener that was never
			// registered.
			watches.remove(id);
			sendErrorResult(PERMISSION_DENIED, "Location permission denied.", callbackContext);
		}
	}

	private void clearWatch(String id) {
		LocationListener listener = watches.remove(id);
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
	}

	private static JSONObject toJSON(Location location) throws JSONException {
		JSONObject position = new JSONObject();
		position.put("latitude", location.getLatitude());
		position.put("longitude", location.getLongitude());
		// org.json drops a key put with null, so a missing altitude, heading or velocity is absent
		// from the position rather than null.
		position.put("altitude", location.hasAltitude() ? location.getAltitude() : null);
		position.put("accuracy", location.getAccuracy());
		position.put("heading", location.hasBearing() ? location.getBearing() : null);
		position.put("velocity", location.hasSpeed() ? location.getSpeed() : null);
		position.put("timestamp", location.getTime());
		return position;
	}

	/**
	 * Answers a getLocation call once, or a watch at every position, keeping its callback open.
	 */
	private class PositionListener implements LocationListener {
		private final String id;
		private final boolean once;
		private final CallbackContext callbackContext;

		PositionListener(String id, boolean once, CallbackContext callbackContext) {
			this.id = id;
			this.once = once;
			this.callbackContext = callbackContext;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (once) {
				// Clearing comes first so updates stop even if building the position fails.
				clearWatch(id);
			}
			try {
				PluginResult result = new PluginResult(PluginResult.Status.OK, toJSON(location));
				result.setKeepCallback(!once);
				callbackContext.sendPluginResult(result);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Only a pending getLocation fails here. A watch stays registered and gets no error.
			if (once) {
				clearWatch(id);
				sendErrorResult(POSITION_UNAVAILABLE, "Location provider disabled.", callbackContext);
			}
		}
	}
}
