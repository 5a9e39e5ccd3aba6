// Stand-in of Google Play services' com.google.android.gms.maps.CameraUpdate for runs without Play services.
// A camera move made by CameraUpdateFactory: the point to centre on and the zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
