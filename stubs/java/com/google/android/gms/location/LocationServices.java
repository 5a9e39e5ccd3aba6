// Stand-in of Google Play services' com.google.android.gms.location.LocationServices for runs without Play
// services. API names the location service for GoogleApiClient.Builder.addApi; FusedLocationApi gives the
// last known location from Android's own LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

	public static final Api API = new Api("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
