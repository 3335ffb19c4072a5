/*
 * Wraps the Android LocationManager and Geocoder for one activity. It picks a provider from an
 * accuracy mode, registers a shared NetworkLocationListener on the UI thread, and keeps the fix
 * that listener delivers in lastLocation. The listener calls back into updateLocation, which
 * stores the fix and removes updates, so listening ends after the first fix and the next start
 * builds a fresh listener. The distance and geocoding methods read that stored fix or the
 * providers' last-known fixes, and turn Geocoder results into flat string-keyed maps.
 */
package com.wellevel.mxp.module.lbs;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.StringResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LbsLocationManager {
	/**
	 * Created lazily by requestUpdates and reused by every later call until stopUpdates sets it
	 * back to null.
	 */
	private NetworkLocationListener locationListener;
	private final String logTag = "MLbs";
	private Activity activity;
	/**
	 * Holds the fix from the listener or from handleProviderEnabled, and stays set across calls,
	 * so later reads can return an older fix.
	 */
	private Location lastLocation = null;
	/**
	 * Stands in for every address field that the geocoder leaves null in reverseGeocode; it is
	 * resolved once, when the class loads.
	 */
	private static final String addressUnavailableText = StringResolver
			.getInstance().resolveStringResource(
					"mxp_lbs_address_not_available");
	public LocationManager locationManager = null;
	private Geocoder geocoder = null;
	/**
	 * Holds the latest Geocoder result list; reverseGeocode and geocode both overwrite it.
	 */
	private List<Address> addresses = null;

	public LbsLocationManager(MxpActivity act) {
		this.activity = act;
		geocoder = new Geocoder(activity);
		locationManager = (LocationManager) this.activity
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public final Location getLastLocation() {
		return this.lastLocation;
	}

	/**
	 * Reads the network provider's cached fix without starting updates. It returns null when there
	 * is no cached fix or when the permission check throws SecurityException.
	 */
	public final Location getLastNetworkLocation() {
		Location nwLastLocation = null;

		// Using network location provider to test service
		if (this.locationManager != null) {
			try {
				nwLastLocation = this.locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}

		return nwLastLocation;
	}

	/**
	 * Registers the shared listener for the given provider, or for the mode-2 choice when provider
	 * is null. The registration is posted to the UI thread, so callers return before it happens.
	 * The zero time and distance arguments ask for every update the provider produces.
	 */
	private void requestUpdates(final String provider) {
		if (this.activity == null) {
			return;
		}

		if (this.locationManager != null) {
			if (this.locationListener == null) {
				this.locationListener = new NetworkLocationListener(this);
			}

			final LbsLocationManager manager = this;
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String strProvider = provider;
					if (strProvider == null) {
						// Mode 2 is the coarse choice that selectProvider also uses as its general
						// fallback.
						strProvider = manager.selectProvider(2);
					}
					// With location services off no provider is enabled, and there is nothing to register.
					if (strProvider == null) {
						return;
					}

					LogUtil.log(logTag, "MLbs : mLocationListener = "
							+ manager.locationListener.toString());
					LogUtil.log(logTag, "MLbs : strProvider = " + strProvider);

					try {
						manager.locationManager.requestLocationUpdates(
								strProvider, 0, 0, manager.locationListener);
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public String selectProvider(int mode) {
		Criteria criteria = new Criteria();
		// This default stays in place for any mode outside 0 to 3, because the switch leaves those
		// modes untouched.
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);

		// Modes 0 and 1 ask for a fine fix, modes 2 and 3 for a coarse one;
		// mode 3 only accepts the network provider.
		switch (mode) {
		case 0:
		case 1:
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			criteria.setBearingRequired(true);
			criteria.setSpeedRequired(true);
			break;
		case 2:
		case 3:
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			break;
		default:
			break;
		}

		if (this.locationManager == null) {
			return null;
		}

		if (this.locationManager != null) {
			// For example, mode 3 with the network provider disabled returns null without
			// consulting getBestProvider.
			if (mode == 3) {
				String strProvider = LocationManager.NETWORK_PROVIDER;
				if (locationManager.isProviderEnabled(strProvider)) {
					return locationManager.getProvider(strProvider)
							.getName();
				}
				return null;
			}
			// The true flag limits the choice to enabled providers. A null or empty answer drops
			// to the explicit check below, which tries gps first and then network.
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider == null || provider.length() <= 0) {
				if (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					provider = locationManager
							.getProvider(LocationManager.GPS_PROVIDER)
							.getName();
				} else if (locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					provider = locationManager
							.getProvider(LocationManager.NETWORK_PROVIDER)
							.getName();
				} else {
					provider = null;
				}
			}

			return provider;
		}

		return null;
	}

	private void startUpdatesFor(int mode) {
		// A null result makes requestUpdates choose again with mode 2. For example, mode 3 with
		// the network provider off still ends up registering a coarse provider.
		String provider = this.selectProvider(mode);

		this.requestUpdates(provider);
	}

	/**
	 * Stores the received location and stops further location updates.
	 * 
	 * @param location
	 */
	public final void updateLocation(Location location,
			NetworkLocationListener locationListener) {
		this.lastLocation = location;

		// Stopping here makes each registration one-shot: the first fix ends listening.
		stopUpdates(locationListener);
	}

	/**
	 * Stops location updates for the given listener and the current one.
	 */
	public final void unregisterListener(
			NetworkLocationListener listener) {
		// This runs when a provider is disabled. It drops both listeners just as updateLocation
		// does, but leaves lastLocation unchanged.
		stopUpdates(listener);
	}

	/**
	 * Asks the geocoder for at most one address and copies its fields into the map, using the
	 * placeholder for null fields. Street, City and State are written as copies of Thoroughfare,
	 * Locality and AdministrativeArea. With no result the map is empty, which BLbs reports as an
	 * unknown position. The geocoder's IOException, and its IllegalArgumentException for a
	 * latitude outside -90..90 or a longitude outside -180..180, pass on to the caller.
	 */
	public final Map<String, Object> reverseGeocode(final double latitude,
			final double longitude) throws IOException {
		this.addresses = geocoder.getFromLocation(latitude, longitude, 1);

		HashMap<String, Object> addressMap = new HashMap<String, Object>();

		// The request asks for one result, so this loop runs at most once; any further entries
		// would overwrite the same keys.
		for (int idx = 0; this.addresses != null && idx < this.addresses.size(); idx++) {
			Address address = this.addresses.get(idx);

			if (address.getSubAdminArea() != null) {
				addressMap.put("SubAdministrativeArea",
						address.getSubAdminArea());
			} else {
				addressMap.put("SubAdministrativeArea",
						LbsLocationManager.addressUnavailableText);
			}

			if (address.getThoroughfare() != null) {
				addressMap.put("Thoroughfare", address.getThoroughfare());
				addressMap.put("Street", address.getThoroughfare());
			} else {
				addressMap.put("Thoroughfare",
						LbsLocationManager.addressUnavailableText);
				addressMap.put("Street",
						LbsLocationManager.addressUnavailableText);
			}

			if (address.getSubThoroughfare() != null) {
				addressMap
						.put("SubThoroughfare", address.getSubThoroughfare());
			} else {
				addressMap.put("SubThoroughfare",
						LbsLocationManager.addressUnavailableText);
			}

			if (address.getLocality() != null) {
				addressMap.put("Locality", address.getLocality());
				addressMap.put("City", address.getLocality());
			} else {
				addressMap.put("Locality",
						LbsLocationManager.addressUnavailableText);
				addressMap.put("City",
						LbsLocationManager.addressUnavailableText);
			}

			if (address.getSubLocality() != null) {
				addressMap.put("SubLocality", address.getSubLocality());
			} else {
				addressMap.put("SubLocality",
						LbsLocationManager.addressUnavailableText);
			}

			if (address.getAdminArea() != null) {
				addressMap.put("AdministrativeArea", address.getAdminArea());
				addressMap.put("State", address.getAdminArea());
			} else {
				addressMap.put("AdministrativeArea",
						LbsLocationManager.addressUnavailableText);
				addressMap.put("State",
						LbsLocationManager.addressUnavailableText);
			}

			if (address.getPostalCode() != null) {
				addressMap.put("PostalCode", address.getPostalCode());
			} else {
				addressMap.put("PostalCode",
						LbsLocationManager.addressUnavailableText);
			}

			if (address.getCountryName() != null) {
				addressMap.put("CountryName", address.getCountryName());
			} else {
				addressMap.put("CountryName",
						LbsLocationManager.addressUnavailableText);
			}

			if (address.getCountryCode() != null) {
				addressMap.put("CountryCode", address.getCountryCode());
			} else {
				addressMap.put("CountryCode",
						LbsLocationManager.addressUnavailableText);
			}
		}

		return addressMap;
	}

	/**
	 * Looks up at most one match for the free-text address and returns its latitude and longitude
	 * as Double values. An empty map means no match, and a null entry ends the loop.
	 */
	public final Map<String, Object> geocode(final String addressString)
			throws IOException {
		this.addresses = geocoder.getFromLocationName(addressString, 1);

		HashMap<String, Object> addressMap = new HashMap<String, Object>();

		for (int idx = 0; addresses != null && idx < addresses.size(); idx++) {
			Address adr = this.addresses.get(idx);

			if (adr == null) {
				break;
			}

			addressMap.put("latitude", adr.getLatitude());
			addressMap.put("longitude", adr.getLongitude());
		}

		return addressMap;
	}

	public static double calculateDistance(double latitude1, double longitude1,
			double latitude2, double longitude2) {
		double distanceRet = Double.NaN;

		try {
			// The array receives the distance in meters at index 0 and the initial and final
			// bearings at 1 and 2; only the distance is returned. Any exception is reported and
			// logged, and the NaN default stays.
			float[] distance = new float[3];

			Location.distanceBetween(latitude1, longitude1, latitude2,
					longitude2, distance);
			// Returns NaN on failure; identical points give 0.
			distanceRet = distance[0];
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("MLbs", e);
		}

		return distanceRet;
	}

	/**
	 * NaN when there is no LocationManager, no gps or network provider, or no fix at all.
	 */
	public final double distanceToLastLocation(double latitude, double longitude) {
		if (this.locationManager == null) {
			return Double.NaN;
		}

		double distance = Double.NaN;
		Location destination = null;

		// Prefer the GPS provider, fall back to the network provider
		if (this.locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			// getProvider tests only that the provider exists, not that it is enabled.
			destination = new Location(LocationManager.GPS_PROVIDER);
			// Starting updates here only helps later calls. The registration is posted to the UI
			// thread, so this call still measures from a fix that is already stored or cached.
			this.startUpdatesFor(0);
		} else if (this.locationManager
				.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			destination = new Location(LocationManager.NETWORK_PROVIDER);
			// Criteria.ACCURACY_COARSE is 2, so this starts the coarse mode.
			this.startUpdatesFor(Criteria.ACCURACY_COARSE);
		} else {
			return Double.NaN;
		}

		if (destination != null) {
			destination.setLatitude(latitude);
			destination.setLongitude(longitude);
		}

		try {
			// A stored fix takes priority. Otherwise the gps last-known fix is used before the
			// network one, and with neither the distance stays NaN. The result is in meters, so a
			// fix 1 km from the destination gives about 1000.0.
			if (this.lastLocation == null) {
				// Find the last location using available providers
				Location lastGPSLocation = this.locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location lastWifiLocation = this.locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (lastGPSLocation != null) {
					distance = lastGPSLocation.distanceTo(destination);
				} else if (lastWifiLocation != null) {
					distance = lastWifiLocation.distanceTo(destination);
				}
			} else {
				// Calculate distance between last location to destination
				distance = this.lastLocation.distanceTo(destination);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		return distance;
	}

	public final void startUpdates(int mode) {
		this.startUpdatesFor(mode);
	}

	/**
	 * Removes the passed listener and the field's listener, then clears the field so the next
	 * requestUpdates creates a new one. Passing null, as onDestroy does, removes only the current
	 * listener.
	 */
	public final void stopUpdates(LocationListener locationListener) {
		if (locationListener != null) {
			this.locationManager.removeUpdates(locationListener);
		}
		if (this.locationListener != null) {
			this.locationManager.removeUpdates(this.locationListener);
		}

		this.locationListener = null;
	}

	/**
	 * Re-registers for the provider that was just enabled. If no fix is stored yet, it seeds
	 * lastLocation from that provider's cached fix, so readers have a value before the first
	 * update arrives.
	 */
	public final void handleProviderEnabled(String provider) {
		this.requestUpdates(provider);
		if (this.lastLocation == null && provider != null) {
			try {
				if (this.locationManager.getLastKnownLocation(provider) != null) {
					this.lastLocation = this.locationManager
							.getLastKnownLocation(provider);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

}
