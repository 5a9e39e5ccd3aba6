// Stand-in of Google Play services' com.google.android.gms.common.api.Api for runs without Play services.
// Names a service a GoogleApiClient is built with (LocationServices.API); it carries no behaviour.
package com.google.android.gms.common.api;

public final class Api {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
