// Stand-in of Google Play services' com.google.android.gms.common.ConnectionResult for runs without Play
// services. The type of a failed connection's result; the stand-in GoogleApiClient never fails, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {

	private ConnectionResult() {
	}
}
