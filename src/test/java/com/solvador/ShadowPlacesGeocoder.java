package com.solvador;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoder for the host and the tests, a Robolectric shadow in place of Robolectric's
 * ShadowGeocoder (which answers the one list set on each geocoder, and leaves the name search of
 * API 33+ to a service it lacks, where the call waits 15 s and fails). It knows the places it is
 * told of (add): for a position it answers them nearest first, for a name those holding every word
 * of it.
 */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

	/**
	 * Shared by every Geocoder instance; reset() empties it between tests.
	 */
	private static final List<Address> places = new ArrayList<>();

	/**
	 * A place: {"latitude", "longitude"} and the fields BLbs answers (Thoroughfare, SubThoroughfare,
	 * SubLocality, Locality, SubAdministrativeArea, AdministrativeArea, PostalCode, CountryName,
	 * CountryCode).
	 */
	public static void add(JSONObject place) {
		Address address = new Address(Locale.getDefault());
		address.setLatitude(place.optDouble("latitude"));
		address.setLongitude(place.optDouble("longitude"));
		// A missing field stays null rather than "", so it is left out of the address line below.
		address.setThoroughfare(place.optString("Thoroughfare", null));
		address.setSubThoroughfare(place.optString("SubThoroughfare", null));
		address.setSubLocality(place.optString("SubLocality", null));
		address.setLocality(place.optString("Locality", null));
		address.setSubAdminArea(place.optString("SubAdministrativeArea", null));
		address.setAdminArea(place.optString("AdministrativeArea", null));
		address.setPostalCode(place.optString("PostalCode", null));
		address.setCountryName(place.optString("CountryName", null));
		address.setCountryCode(place.optString("CountryCode", null));
		StringBuilder line = new StringBuilder();
		// Street number before street, then wider areas; CountryCode is not included.
		// {"SubThoroughfare":"12","Thoroughfare":"Main St","Locality":"Town"} gives "12, Main St,
		// Town".
		for (String part : new String[] { address.getSubThoroughfare(), address.getThoroughfare(), address.getSubLocality(),
				address.getLocality(), address.getSubAdminArea(), address.getAdminArea(), address.getPostalCode(),
				address.getCountryName() }) {
			if (part != null) {
				line.append(line.length() > 0 ? ", " : "").append(part);
			}
		}
		// The name search matches against this line only.
		address.setAddressLine(0, line.toString());
		places.add(address);
	}

	@Resetter
	public static void reset() {
		places.clear();
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		// Out-of-range coordinates fail at once, before any search.
		if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
			throw new IllegalArgumentException("latitude == " + latitude + ", longitude == " + longitude);
		}
		// A copy, so sorting leaves the stored order alone. List.sort is stable, so places at
		// equal distance keep the order they were added in.
		List<Address> nearest = new ArrayList<>(places);
		nearest.sort(Comparator.comparingDouble(place -> {
			float[] metres = new float[1];
			Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
			return metres[0];
		}));
		// At most maxResults places, nearest first.
		return nearest.subList(0, Math.min(maxResults, nearest.size()));
	}

	@Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
	protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
			double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
		List<Address> found = new ArrayList<>();
		for (Address place : places) {
			// Splitting on runs of anything but letters and digits gives whole words, so "main"
			// matches "12, Main St" but "mai" does not. Case is ignored.
			List<String> words = Arrays.asList(place.getAddressLine(0).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
			boolean all = true;
			for (String word : name.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
				// Empty words, from leading separators or an empty name, match any place, so an
				// empty name answers every place.
				all &= word.isEmpty() || words.contains(word);
			}
			if (all) {
				found.add(place);
			}
		}
		// The answer goes to the listener at once, on the calling thread. The bounding box plays
		// no part.
		listener.onGeocode(found.subList(0, Math.min(maxResults, found.size())));
	}
}
