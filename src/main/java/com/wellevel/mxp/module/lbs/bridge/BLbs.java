/*
 * Serves the JavaScript location calls through one LbsLocationManager created in initialize.
 * execute dispatches on the action name. getCurrentLocation and distanceFrom first check for a
 * usable provider; without one they show a dialog that either reports an error or opens the
 * location settings and saves the call in afterSettings, which onActivityResult runs again. The
 * geocoding and distance actions turn LbsLocationManager results into JSON or string results, and
 * failures are sent as JSON objects holding a code and message from LBSErr. onDestroy removes the
 * remaining listener.
 */
package com.wellevel.mxp.module.lbs.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.provider.Settings;

import com.wellevel.mxp.module.lbs.LbsLocationManager;
import com.solvador.api.MxpActivity;
import org.apache.cordova.PluginResult;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.StringResolver;

import java.io.IOException;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLbs extends CordovaPlugin implements com.solvador.api.MXPCordovaPlugin {
	/**
	 * Shared by all actions, so a fix stored during one call is still there for the next.
	 */
	private LbsLocationManager lbsHelper = null;
	private PluginResult pluginResult = null;
	protected MxpActivity activity = null;
	/** Runs again the call that opened the location settings once that screen closes. */
	private Runnable afterSettings = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		this.activity = (MxpActivity) cordova.getActivity();
		// The guard keeps the existing helper, and its stored fix, if initialize runs again.
		if (this.lbsHelper == null) {
			this.lbsHelper = new LbsLocationManager(activity);
		}

		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray data, final CallbackContext context) {
		LogUtil.log("BLbs", "execute call, action : " + action + ", data : "
				+ data.toString());

		PluginResult.Status status = PluginResult.Status.OK;
		String location = "";
		boolean retValue = true;

		try {
			if (action.equals("getCurrentLocation")) {
				int mode = data.getInt(0);
				// For example, -1 or 5 becomes Criteria.ACCURACY_MEDIUM, which is 2, the coarse
				// mode.
				if (mode < 0 || mode > 2) {
					mode = Criteria.ACCURACY_MEDIUM;
				}
				String strProvider = this.lbsHelper.selectProvider(mode);

				if (strProvider == null) {
					// The mode-2 coarse choice is the fallback when the requested mode finds no
					// provider.
					strProvider = this.lbsHelper
							.selectProvider(Criteria.ACCURACY_MEDIUM);
				}

				// Only gps, network or fused count as usable. Anything else clears the JavaScript
				// watch and offers the location settings screen. The negative button reports an
				// error; after the settings screen the call runs again.
				if (strProvider == null
						|| !("gps".equals(strProvider)
								|| "network".equals(strProvider) || "fused"
									.equals(strProvider))) {
					activity.sendJavascript("navigator.mlbs.clearWatch()");
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Dialogs need the UI thread, while execute may run elsewhere, and
							// onActivityResult reruns it on the thread pool.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);

							String appName = (String) activity
									.getPackageManager().getApplicationLabel(
											activity.getApplicationInfo());

							builder.setMessage("\""
									+ appName
									+ "\" "
									+ StringResolver
											.getInstance()
											.resolveStringResource(
													"mxp_lbs_msg_setting_dialog_msg"));
							builder.setCancelable(true);
							String ok = StringResolver.getInstance()
									.resolveStringResource(
											"mxp_lbs_msg_setting_dialog_ok");
							String cancel = StringResolver.getInstance()
									.resolveStringResource(
											"mxp_lbs_msg_setting_dialog_cancel");
							builder.setPositiveButton(ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent sourceSetting = new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											// This is saved before the settings screen starts, so
											// onActivityResult can find it. The lambda reuses the
											// same callback, so the rerun answers the original
											// JavaScript call. Only one pending call is kept, and
											// a later one replaces it.
											afterSettings = () -> execute(action, data, context);
											// The request code 200 must match the check in
											// onActivityResult.
											cordova.startActivityForResult(BLbs.this,
													sourceSetting, 200);
										}
									});

							builder.setNegativeButton(cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											JSONObject eJson = new JSONObject();
											try {
												eJson.put("code",
														LBSErr.UNAVAILABLE_SERVICE
																.getCode());
												eJson.put(
														"message",
														LBSErr.UNAVAILABLE_SERVICE
																.getMessage());
											} catch (JSONException e) {
												MXPReportHandler.getInstance()
														.reportException(e);
												LogUtil.log("BLbs", e);
											}
											context.error(eJson);
										}
									});

							builder.create().show();
						}
					});

					// Returning true tells Cordova the action is known. The answer comes later,
					// from a dialog button or from the rerun.
					return true;
				}

				// startUpdates posts the registration to the UI thread, so the 100 ms sleep only
				// catches a fix delivered within that window. A fix stored by an earlier call is
				// picked up as well.
				this.startLocationUpdates(mode);

				// Wait for location update
				Thread.sleep(100);

				// If lastLocation is already set by method
				// startLocationUpdates(), just pass it
				Location lastLocation = this.lbsHelper.getLastLocation();

				if (lastLocation != null) {
					JSONObject resultJson = new JSONObject();
					// Altitude is 0.0 when the fix has none, and accuracy is in meters.
					resultJson.put("latitude", lastLocation.getLatitude());
					resultJson.put("longitude", lastLocation.getLongitude());
					resultJson.put("altitude", lastLocation.getAltitude());
					resultJson.put("accuracy", lastLocation.getAccuracy());

					context.success(resultJson);
				} else {

					// If lastLocation is not set by method
					// startLocationUpdates(), try again network service
					// specifically
					this.startLocationUpdates(3);

					// Wait for location update
					Thread.sleep(100);
					// This read follows a mode-3 start, which asks for the network provider only;
					// if that provider is off, requestUpdates falls back to the mode-2 choice.
					lastLocation = this.lbsHelper.getLastLocation();

					if (lastLocation != null) {
						JSONObject resultJson = new JSONObject();
						resultJson.put("latitude", lastLocation.getLatitude());
						resultJson.put("longitude", lastLocation.getLongitude());
						resultJson.put("altitude", lastLocation.getAltitude());
						resultJson.put("accuracy", lastLocation.getAccuracy());

						context.success(resultJson);
					} else {

						// There are no network signals available. Try to get
						// last location from cache.

						Location nwLastLocation = this.lbsHelper
								.getLastNetworkLocation();
						// A cached fix is answered; only without one is the error sent.
						if (nwLastLocation != null) {
							// Last location successfully found from cache
							JSONObject resultJson = new JSONObject();
							resultJson.put("latitude",
									nwLastLocation.getLatitude());
							resultJson.put("longitude",
									nwLastLocation.getLongitude());
							resultJson.put("altitude",
									nwLastLocation.getAltitude());
							resultJson.put("accuracy",
									nwLastLocation.getAccuracy());

							context.success(resultJson);
							return true;
						}

						JSONObject eJson = new JSONObject();
						try {
							eJson.put("code",
									LBSErr.UNAVAILABLE_SERVICE.getCode());
							eJson.put("message",
									LBSErr.UNAVAILABLE_SERVICE.getMessage());
						} catch (JSONException e) {
							MXPReportHandler.getInstance().reportException(e);
							LogUtil.log("BLbs", e);
						}

						context.error(eJson);
					}
				}

			} else if (action.equals("retriveAddress")) {
				try {
					// data[0] must be an object with numeric latitude and longitude. A missing key
					// throws JSONException, which the outer catch reports as INVALID_PARAM.
					JSONObject coordinates = data.getJSONObject(0);
					double laVal = coordinates.getDouble("latitude");
					double loVal = coordinates.getDouble("longitude");

					Map<String, Object> addressMap = this.lbsHelper
							.reverseGeocode(laVal, loVal);

					// Every value is sent as a string, including the placeholder text for fields
					// the geocoder left empty.
					if (addressMap.size() != 0) {
						JSONObject result = new JSONObject();
						for (Object key : addressMap.keySet()) {
							String value = addressMap.get(key).toString();

							result.put((String) key, value);
						}

						LogUtil.log("BLbs", result);
						context.sendPluginResult(new PluginResult(status,
								result));
						return retValue;
					} else {
						JSONObject eJson = new JSONObject();
						try {
							eJson.put("code",
									LBSErr.UNKNOWN_POSIOTION.getCode());
							eJson.put("message",
									LBSErr.UNKNOWN_POSIOTION.getMessage());
						} catch (JSONException e) {
							MXPReportHandler.getInstance().reportException(e);
							LogUtil.log("BLbs", e);
						}

						context.error(eJson);
					}
				} catch (IOException e) {
					// An IOException from the geocoder is treated as a network failure.
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log("BLbs", e);

					JSONObject eJson = new JSONObject();
					try {
						eJson.put("code", LBSErr.NETWORK_FAIL.getCode());
						eJson.put("message", LBSErr.NETWORK_FAIL.getMessage());
					} catch (JSONException ee) {
						MXPReportHandler.getInstance().reportException(e);
						LogUtil.log("BLbs", ee);
					}

					context.error(eJson);
				} catch (IllegalArgumentException e) {
					// The geocoder rejects out-of-range coordinates with this exception, so the
					// position is reported as unknown.
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log("BLbs", e);
					JSONObject eJson = new JSONObject();
					try {
						eJson.put("code", LBSErr.UNKNOWN_POSIOTION.getCode());
						eJson.put("message",
								LBSErr.UNKNOWN_POSIOTION.getMessage());
					} catch (JSONException ee) {
						MXPReportHandler.getInstance().reportException(ee);
						LogUtil.log("BLbs", ee);
					}

					context.error(eJson);
				}

			} else if (action.equals("retriveCoordinate")) {
				try {
					// Here any exception, including a missing argument, is caught below and
					// reported as NETWORK_FAIL rather than INVALID_PARAM.
					String addr = data.getString(0);

					Map<String, Object> coordinateMap = this.lbsHelper
							.geocode(addr);
					if (coordinateMap.size() != 0) {
						JSONObject result = new JSONObject();
						for (Object key : coordinateMap.keySet()) {
							// Latitude and longitude are sent as strings, for example "37.5".
							String value = coordinateMap.get(key).toString();

							result.put((String) key, value);
						}
						LogUtil.log("BLbs", result);
						context.sendPluginResult(new PluginResult(status,
								result));
						return retValue;
					} else {
						JSONObject eJson = new JSONObject();
						try {
							eJson.put("code", LBSErr.UNKNOWN_ADDRESS.getCode());
							eJson.put("message",
									LBSErr.UNKNOWN_ADDRESS.getMessage());
						} catch (JSONException e) {
							MXPReportHandler.getInstance().reportException(e);
							LogUtil.log("BLbs", e);
						}

						context.error(eJson);
					}
				} catch (Exception e) {
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log("BLbs", e);

					JSONObject eJson = new JSONObject();
					try {
						eJson.put("code", LBSErr.NETWORK_FAIL.getCode());
						eJson.put("message", LBSErr.NETWORK_FAIL.getMessage());
					} catch (JSONException e1) {
						MXPReportHandler.getInstance().reportException(e1);
						LogUtil.log("BLbs", e1);
					}

					context.error(eJson);

				}
			} else if (action.equals("calculateDistance")) {
				// data[0] must hold latitude1, longitude1, latitude2 and longitude2.
				JSONObject coordinates = data.getJSONObject(0);
				double distance = LbsLocationManager.calculateDistance(coordinates.getDouble("latitude1"),
						coordinates.getDouble("longitude1"), coordinates.getDouble("latitude2"),
						coordinates.getDouble("longitude2"));

				// The distance is in meters, for example "1500.0". On success this value is sent
				// by the OK send at the end.
				location = String.valueOf(distance);
				// NaN marks a failure; 0 is the distance between identical points.
				if (Double.isNaN(distance)) {
					JSONObject eJson = new JSONObject();
					try {
						eJson.put("code", LBSErr.UNKNOWN_POSIOTION.getCode());
						eJson.put("message",
								LBSErr.UNKNOWN_POSIOTION.getMessage());
					} catch (JSONException e) {
						MXPReportHandler.getInstance().reportException(e);
						LogUtil.log("BLbs", e);
					}

					context.error(eJson);
					return true;
				}
			} else if (action.equals("distanceFrom")) {

				// A fine provider is asked for first, then mode 2, and the same provider names are
				// accepted as in getCurrentLocation. Unlike that branch, this one does not clear
				// the JavaScript watch.
				String strProvider = this.lbsHelper.selectProvider(0);

				if (strProvider == null) {
					strProvider = this.lbsHelper
							.selectProvider(Criteria.ACCURACY_MEDIUM);
				}

				if (strProvider == null
						|| !("gps".equals(strProvider)
								|| "network".equals(strProvider) || "fused"
									.equals(strProvider))) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);

							String appName = (String) activity
									.getPackageManager().getApplicationLabel(
											activity.getApplicationInfo());

							builder.setMessage("\""
									+ appName
									+ "\" "
									+ StringResolver
											.getInstance()
											.resolveStringResource(
													"mxp_lbs_msg_setting_dialog_msg"));
							builder.setCancelable(true);
							String ok = StringResolver.getInstance()
									.resolveStringResource(
											"mxp_lbs_msg_setting_dialog_ok");
							String cancel = StringResolver.getInstance()
									.resolveStringResource(
											"mxp_lbs_msg_setting_dialog_cancel");
							builder.setPositiveButton(ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent sourceSetting = new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											afterSettings = () -> execute(action, data, context);
											cordova.startActivityForResult(BLbs.this,
													sourceSetting, 200);
										}
									});

							builder.setNegativeButton(cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											JSONObject eJson = new JSONObject();
											try {
												eJson.put("code",
														LBSErr.UNAVAILABLE_SERVICE
																.getCode());
												eJson.put(
														"message",
														LBSErr.UNAVAILABLE_SERVICE
																.getMessage());
											} catch (JSONException e) {
												MXPReportHandler.getInstance()
														.reportException(e);
												LogUtil.log("BLbs", e);
											}
											context.error(eJson);
										}
									});

							builder.create().show();
						}
					});

					return true;
				}

				JSONObject coordinates = data.getJSONObject(0);
				double laVal = coordinates.getDouble("latitude");
				double loVal = coordinates.getDouble("longitude");

				// Measures in meters from the stored or last-known fix. It also starts updates
				// that can refresh the stored fix for later calls.
				double distance = this.lbsHelper.distanceToLastLocation(laVal,
						loVal);

				location = String.valueOf(distance);

				// NaN covers a missing manager, missing providers and no fix at all; 0 is a distance.
				if (Double.isNaN(distance)) {
					JSONObject eJson = new JSONObject();
					try {
						eJson.put("code", LBSErr.UNKNOWN_POSIOTION.getCode());
						eJson.put("message",
								LBSErr.UNKNOWN_POSIOTION.getMessage());
					} catch (JSONException e) {
						MXPReportHandler.getInstance().reportException(e);
						LogUtil.log("BLbs", e);
					}

					context.error(eJson);
					return true;
				}

				context.sendPluginResult(new PluginResult(status, location));
				return true;
			}

			LogUtil.log("BLbs", location);
			context.sendPluginResult(new PluginResult(status, location));
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("BLbs", e);

			JSONObject eJson = new JSONObject();
			try {
				eJson.put("code", LBSErr.INVALID_PARAM.getCode());
				eJson.put("message", LBSErr.INVALID_PARAM.getMessage());
			} catch (JSONException ee) {
				MXPReportHandler.getInstance().reportException(ee);
				LogUtil.log("BLbs", ee);
			}

			context.error(eJson);
			retValue = false;
		}

		return retValue;
	}

	/**
	 * Starts location updates for the given location service mode.
	 * 
	 * @param mode
	 *            one of defined location service mode.
	 */
	private void startLocationUpdates(int mode) {
		this.lbsHelper.startUpdates(mode);
	}

	/**
	 * The settings screen gives no result: the waiting call runs again, off the UI thread as the
	 * bridge runs it, with the providers as they are now.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are left to the base class. The field is cleared after the runnable
		// is submitted, so a later settings result cannot run the same call again; the submitted
		// runnable keeps its own reference.
		if (requestCode == 200 && afterSettings != null) {
			cordova.getThreadPool().execute(afterSettings);
			afterSettings = null;
		}
	}

	@Override
	public void onDestroy() {
		// Passing null removes only the helper's current listener.
		lbsHelper.stopUpdates(null);
		super.onDestroy();
	}
}
