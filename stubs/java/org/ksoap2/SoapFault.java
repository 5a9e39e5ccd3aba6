/*
 * Small replacement of the ksoap2-android library (org.ksoap2) for this app, written from its
 * callers (sign_up, uploadentries): only the members they use, plus what the transport needs.
 */
package org.ksoap2;

import java.io.IOException;

/** A SOAP 1.1 Fault received from the service; getMessage() is the faultstring. */
public class SoapFault extends IOException {

	private static final long serialVersionUID = 1L;

	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}

	@Override
	public String getMessage() {
		return faultstring;
	}
}
