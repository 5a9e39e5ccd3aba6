// Stand-in of Google Play services' com.google.android.gms.ads.AdListener for runs without Play services.
// The ad event callbacks, each empty so that a subclass overrides only the ones it wants. The stand-in
// AdView and InterstitialAd never call them.
package com.google.android.gms.ads;

public abstract class AdListener {

	public AdListener() {
	}

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
