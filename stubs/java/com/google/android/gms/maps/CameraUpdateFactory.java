// Stand-in of Google Play services' com.google.android.gms.maps.CameraUpdateFactory for runs without Play
// services. Makes the CameraUpdate that would centre the map on a point at a zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate();
	}
}
