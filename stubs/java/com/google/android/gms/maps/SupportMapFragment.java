// Stand-in of Google Play services' com.google.android.gms.maps.SupportMapFragment for runs without Play
// services. A support Fragment (inflatable from a <fragment> tag) whose view is a plain empty View; it
// owns one stand-in GoogleMap and getMapAsync hands that map to the callback at once.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) {
			map = new GoogleMap();
		}
		callback.onMapReady(map);
	}
}
