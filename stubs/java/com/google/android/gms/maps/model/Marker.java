// Stand-in of Google Play services' com.google.android.gms.maps.model.Marker for runs without Play services.
// A marker on the stand-in GoogleMap: it keeps its position, title, draggable flag and whether its info
// window is shown; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;
	private String title;
	private final boolean draggable;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.draggable = options.isDraggable();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
