// Stand-in of Google Play services' com.google.android.gms.maps.model.LatLng for runs without Play services.
// A point on the map: latitude and longitude in degrees, as given.
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
