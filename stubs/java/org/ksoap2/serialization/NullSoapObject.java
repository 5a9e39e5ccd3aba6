/*
 * Small replacement of the ksoap2-android library (org.ksoap2) for this app, written from its
 * callers (sign_up, uploadentries): only the members they use, plus what the transport needs.
 */
package org.ksoap2.serialization;

/** What SoapObject.getPropertySafely returns for a missing property. */
public class NullSoapObject {

	@Override
	public String toString() {
		return null;
	}
}
