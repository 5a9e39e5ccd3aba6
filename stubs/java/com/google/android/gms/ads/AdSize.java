// Stand-in of Google Play services' com.google.android.gms.ads.AdSize for runs without Play services.
// Only the SMART_BANNER constant the app passes to AdView.setAdSize; it carries no size.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
