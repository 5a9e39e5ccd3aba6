// Stand-in of Google Play services' com.google.android.gms.ads.AdRequest for runs without Play services.
// A request built by AdRequest.Builder; the stand-in ad service loads nothing, so it holds nothing.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
