// Stand-in of Google Play services' com.google.android.gms.location.FusedLocationProviderApi for runs without
// Play services. getLastLocation asks Android's LocationManager (through the client's Context) for the last
// known location of the GPS, then the network, then the passive provider, and gives the first one found,
// or null when there is none or the app lacks the location permission.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

	private static final String[] PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		try {
			for (String provider : PROVIDERS) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		return null;
	}
}
