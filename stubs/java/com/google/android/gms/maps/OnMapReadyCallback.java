// Stand-in of Google Play services' com.google.android.gms.maps.OnMapReadyCallback for runs without Play
// services. Receives the GoogleMap from SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap map);
}
