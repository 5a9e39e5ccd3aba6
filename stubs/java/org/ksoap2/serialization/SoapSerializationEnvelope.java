/*
 * Small replacement of the ksoap2-android library (org.ksoap2) for this app, written from its
 * callers (sign_up, uploadentries): only the members they use, plus what the transport needs.
 */
package org.ksoap2.serialization;

import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

/** The envelope the app fills with a SoapObject and reads the answer from. */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Set by the app; this replacement never writes type attributes anyway. */
	public boolean implicitTypes;
	/** Set by the app; simple children are always written unprefixed, as for .NET services. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The content of the answer's method element: null for no child, the child itself for one,
	 * a Vector of the children for more. A Fault in the answer is thrown.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		if (!(bodyIn instanceof SoapObject)) {
			return null;
		}
		SoapObject body = (SoapObject) bodyIn;
		int count = body.getPropertyCount();
		if (count == 0) {
			return null;
		}
		if (count == 1) {
			return body.getProperty(0);
		}
		Vector<Object> all = new Vector<Object>();
		for (int i = 0; i < count; i++) {
			all.add(body.getProperty(i));
		}
		return all;
	}
}
