package com.solvador.plugins;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class listens to the accelerometer sensor
 */
public class AccelListener extends CordovaPlugin implements SensorEventListener {

	/**
	 * These values are also sent as the "code" field of error results. For example, STATE_ERROR
	 * sends code 3.
	 */
	private static int STATE_STOPPED = 0;
	private static int	STATE_STARTING = 1;
	private static int	STATE_RUNNING = 2;
	private static int	STATE_ERROR = 3;

	private final String logTag = "AccelListener";
	
	private CallbackContext callbackContext;			// Keeps track of the JS callback context.
	
	private SensorManager sensorManager;				// Sensor manager
	private Sensor sensor;								// Acceleration sensor returned by sensor manager
	
	private int accuracy = 0;

	private float accelX = 0F;							// Last acceleration values
	private float accelY = 0F;
	private float accelZ = 0F;
	private long timestamp = 0L;						// Last acceleration time

	private int state = STATE_STOPPED;					// status of listener
	
	/**
	 * Constructor.
	 */
	public AccelListener() {
	}

	/**
	 * Handle messages from the lifecycle or other plugins.
	 *
	 * @param id The message id
	 * @param data The message data
	 * @return Object to stop propagation or null
	 */
	@Override
	public Object onMessage(String id, Object data) {
		return super.onMessage(id, data);
	}

	/**
	 * Sets the context of the Command and obtains the sensor manager.
	 *
	 * @param cordova The context of the main Activity.
	 * @param webView The CordovaWebView Cordova is running in.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.sensorManager = (SensorManager) cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Executes the request.
	 * 
	 * @param action			The action to execute.
	 * @param args				JSONArray of arguments for the plugin.
	 * @param callbackContext	The callback id used when calling back into JavaScript.
	 * @return					True if the action was valid, false if not.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		LogUtil.log( logTag, "execute call, action : " + action + ", data : " + args.toString() );

		if (action.equals("start")) {
			// Every "start" replaces the stored callback, even while already starting or running.
			// Later readings and errors go to the newest caller.
			this.callbackContext = callbackContext;
			if ((this.state != STATE_RUNNING) && (this.state != STATE_STARTING)) {
				this.state = STATE_STARTING;
				List<Sensor> sensorList = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
				if (sensorList != null && sensorList.size() > 0) {
					this.sensor = sensorList.get(0);
					this.sensorManager.registerListener(
							this
							,this.sensor
							,SensorManager.SENSOR_DELAY_UI);
					this.state = STATE_STARTING;

					// Watchdog on the main looper. If no sensor event has arrived within 2000 ms,
					// the state is still STARTING and checkStartFailure reports code 3.
					new Handler( Looper.getMainLooper() ).postDelayed( new Runnable() {
						@Override
						public void run() {
							AccelListener.this.checkStartFailure();
						}
					}, 2000 );

				} else {
					this.state = STATE_ERROR;
					this.sendErrorResult( this.state, "No sensors found to register accelerometer listening to." );
				}
			}
		} else if (action.equals("stop")) {
			// Also stops a listener still starting or whose start timed out.
			if( this.state != STATE_STOPPED ) {
				this.stopListening();
			}
		} else {
			return false;
		}
		
		// Both "start" and "stop" end with a kept NO_RESULT, so the JS callback stays registered
		// for readings and errors.
		PluginResult noResult = new PluginResult( PluginResult.Status.NO_RESULT, "" );
		noResult.setKeepCallback(true);
		callbackContext.sendPluginResult(noResult);
		return true;
	}
	
	/**
	 * Stop listening when the plugin is destroyed.
	 */
	@Override
	public void onDestroy()  {
		this.stopListening();
	}
	
	/**
	 * Stop listening to sensor.
	 */
	private void stopListening() {
		// Unregisters only when not already stopped. State and accuracy are reset in every case.
		if( this.state != STATE_STOPPED ) {
			this.sensorManager.unregisterListener(this);
		}

		this.state = STATE_STOPPED;
		this.accuracy = 0;
	}


	/**
	 * Report an error if the sensor is still starting.
	 */
	final void checkStartFailure() {
		if( this.state == STATE_STARTING ) {
			this.state = STATE_ERROR;
			this.sendErrorResult( this.state, "Accelerometer could not be started." );
		}
	}

	// Sensor callback


	/**
	 * Called when the accuracy of the sensor has changed.
	 */
	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy) {
		if( sensor.getType() != Sensor.TYPE_ACCELEROMETER ) {
			return;
		}

		if( this.state == STATE_STOPPED ) {
			return;
		}

		this.accuracy = accuracy;
	}

	/**
	 * Sensor listener event.
	 * 
	 * @param event
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if( event.sensor.getType() != Sensor.TYPE_ACCELEROMETER ) {
			return;
		}

		if( this.state == STATE_STOPPED ) {
			return;
		}
		// The first event moves STARTING (or ERROR) to RUNNING, which also makes the pending
		// watchdog do nothing.
		this.state = STATE_RUNNING;

		// minimum accepted accuracy depends on the API level
		int minAccuracy = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? 0 : SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
		// From API 31 any accuracy passes. Below that, accuracy must be at least
		// SENSOR_STATUS_ACCURACY_MEDIUM (2), so LOW (1) readings are dropped. After stopListening,
		// accuracy is 0, so readings stay dropped until onAccuracyChanged reports at least 2.
		if( this.accuracy >= minAccuracy ) {
			// Wall-clock time of delivery, not event.timestamp.
			this.timestamp = System.currentTimeMillis();
			this.accelX = event.values[0];
			this.accelY = event.values[1];
			this.accelZ = event.values[2];

			PluginResult result = new PluginResult( PluginResult.Status.OK, this.buildAccelerationJson() );
			result.setKeepCallback(true);
			callbackContext.sendPluginResult( result );
		}
	}

	/**
	 * Called when the view navigates. Stop the listeners.
	 */
	@Override
	public void onReset() {
		// Stops a listener that is starting, running or whose start timed out.
		if (this.state != STATE_STOPPED) {
			this.stopListening();
		}
	}

	// Send error message to JS
	private void sendErrorResult( int code, String message ) {
		JSONObject errorObj = new JSONObject();
		try {
			errorObj.put( "code", code );
			errorObj.put( "message", message );
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			e.printStackTrace();
		}

		PluginResult err = new PluginResult( PluginResult.Status.ERROR, errorObj );
		// Errors keep the callback open, so later readings can still reach the same JS callback.
		err.setKeepCallback( true );
		callbackContext.sendPluginResult( err );
	}

	/**
	 * Build a JSON object from the last acceleration values.
	 */
	private JSONObject buildAccelerationJson() {
		JSONObject r = new JSONObject();
		try {
			r.put( "x", this.accelX );
			r.put( "y", this.accelY );
			r.put( "z", this.accelZ );
			r.put( "timestamp", this.timestamp );
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			e.printStackTrace();
		}

		return r;
	}


}
