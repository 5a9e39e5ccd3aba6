// Stand-in of Google Play services' com.google.android.gms.maps.CameraUpdate for runs without Play services.
// A camera move made by CameraUpdateFactory; the stand-in GoogleMap draws nothing, so it holds nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {

	CameraUpdate() {
	}
}
