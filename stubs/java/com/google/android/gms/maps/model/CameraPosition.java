// Stand-in of Google Play services' com.google.android.gms.maps.model.CameraPosition for runs without Play
// services. Where the stand-in GoogleMap's camera points (target) and its zoom level, as read by tests.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
