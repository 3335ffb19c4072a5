/*
 * Relays provider events to the LbsLocationManager it was built with. A new fix is stored and ends
 * updates, a disabled provider ends updates, and an enabled provider restarts them for that
 * provider. Status changes are only logged.
 */
package com.wellevel.mxp.module.lbs;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.solvador.log.LogUtil;

/**
 * Forwards location provider callbacks to the owning LbsLocationManager.
 * 
 */
public final class NetworkLocationListener implements LocationListener {
	private LbsLocationManager locationHelper = null;

	public NetworkLocationListener(LbsLocationManager locationHelper) {
		this.locationHelper = locationHelper;
	}

	@Override
	public final void onLocationChanged(Location location) {
		this.locationHelper.updateLocation(location, this);
	}

	@Override
	public final void onProviderDisabled(String provider) {
		this.locationHelper.unregisterListener(this);
	}

	@Override
	public final void onProviderEnabled(String provider) {
		this.locationHelper.handleProviderEnabled(provider);
	}

	@Override
	public final void onStatusChanged(String name, int status, Bundle extras) {
		final String logTag = "MLocationListener";
		LogUtil.log(logTag, "NetworkListener: The status of the provider "
				+ name + " has changed");
		// The values 0 and 1 are LocationProvider.OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE; any
		// other value, such as AVAILABLE (2), is logged as available.
		if (status == 0) {
			LogUtil.log(logTag, "NetworkListener: " + name + " is OUT OF SERVICE");
		} else if (status == 1) {
			LogUtil.log(logTag, "NetworkListener: " + name
					+ " is TEMPORARILY_UNAVAILABLE");
		} else {
			LogUtil.log(logTag, "NetworkListener: " + name + " is Available");
		}
	}

}
