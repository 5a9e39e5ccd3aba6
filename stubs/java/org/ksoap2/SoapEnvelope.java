/*
 * Small replacement of the ksoap2-android library (org.ksoap2) for this app, written from its
 * callers (sign_up, uploadentries): only the members they use, plus what the transport needs.
 */
package org.ksoap2;

/** A SOAP envelope: the outgoing body object and the parsed incoming body. */
public class SoapEnvelope {

	/** SOAP 1.1, the only version the app uses. */
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public int version;
	/** Set by the app; it has no effect on the wire. */
	public String encodingStyle;
	/** The request body object (a SoapObject). */
	public Object bodyOut;
	/** The first element of the answer's Body, parsed: a SoapObject, or a SoapFault. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
