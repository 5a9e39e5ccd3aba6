// Stand-in of Google Play services' com.google.android.gms.maps.model.MarkerOptions for runs without Play
// services. The settings of a marker to add: its position (chained setters; dragging needs no drawing).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
