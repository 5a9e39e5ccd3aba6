// Stand-in of Google Play services' com.google.android.gms.maps.model.MarkerOptions for runs without Play
// services. The settings of a marker to add: its position and whether it can be dragged (chained setters).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
