// Stand-in of Google Play services' com.google.android.gms.ads.InterstitialAd for runs without Play services.
// A full-screen ad that never loads: isLoaded() is always false, loadAd drops the request, show() shows
// nothing and no AdListener callback fires, so the app opens the entry at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private final Context context;
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}

	public void loadAd(AdRequest request) {
	}
}
