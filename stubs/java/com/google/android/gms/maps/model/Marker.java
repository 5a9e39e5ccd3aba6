// Stand-in of Google Play services' com.google.android.gms.maps.model.Marker for runs without Play services.
// A marker on the stand-in GoogleMap: it keeps its position; nothing is drawn, so its title and info
// window go nowhere.
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;

	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
	}

	public void setTitle(String title) {
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void showInfoWindow() {
	}

	public void hideInfoWindow() {
	}
}
