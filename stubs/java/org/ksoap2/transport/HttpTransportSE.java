/*
 * Small replacement of the ksoap2-android library (org.ksoap2) for this app, written from its
 * callers (sign_up, uploadentries): only the members they use, plus what the transport needs.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Sends a SOAP 1.1 request over HTTP and parses the answer into the envelope's bodyIn.
 *
 * The request's SoapObject becomes the Body's method element (default namespace = its
 * namespace); each property becomes a child element named after the property: a nested
 * SoapObject as an element with its own children, null as an empty element with i:null="true",
 * anything else as its toString() text. In the answer, an element with child elements becomes a
 * SoapObject, a text-only element a SoapPrimitive, an empty element an empty SoapObject, and a
 * soap Fault a SoapFault (thrown later by getResponse()).
 */
public class HttpTransportSE {

	private static final int TIMEOUT = 20000;

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = buildRequest((SoapObject) envelope.bodyOut).getBytes("UTF-8");
		envelope.bodyIn = null;

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "ksoap2-replacement");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream os = connection.getOutputStream();
			os.write(request);
			os.close();

			int status = connection.getResponseCode();
			boolean ok = status == 200 || status == 202;
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			String contentType = connection.getContentType();
			if (!ok && (in == null || contentType == null || !contentType.contains("xml"))) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			byte[] answer = readAll(in);
			if (answer.length == 0) {
				if (ok) {
					return;
				}
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			envelope.bodyIn = parseEnvelope(answer);
		} catch (XmlPullParserException e) {
			throw new IOException("Invalid SOAP answer: " + e.getMessage(), e);
		} finally {
			connection.disconnect();
		}
	}

	private static String buildRequest(SoapObject request) {
		StringBuilder sb = new StringBuilder();
		sb.append("<v:Envelope xmlns:i=\"").append(SoapEnvelope.XSI)
				.append("\" xmlns:d=\"").append(SoapEnvelope.XSD)
				.append("\" xmlns:c=\"").append(SoapEnvelope.ENC)
				.append("\" xmlns:v=\"").append(SoapEnvelope.ENV)
				.append("\"><v:Header /><v:Body>");
		sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace()))
				.append("\" id=\"o0\" c:root=\"1\">");
		writeProperties(sb, request);
		sb.append("</").append(request.getName()).append('>');
		sb.append("</v:Body></v:Envelope>");
		return sb.toString();
	}

	private static void writeProperties(StringBuilder sb, SoapObject parent) {
		for (int i = 0; i < parent.getPropertyCount(); i++) {
			String name = parent.getPropertyName(i);
			Object value = parent.getProperty(i);
			if (value == null) {
				sb.append('<').append(name).append(" i:null=\"true\" />");
			} else if (value instanceof SoapObject) {
				SoapObject child = (SoapObject) value;
				sb.append('<').append(name);
				if (child.getNamespace() != null && !child.getNamespace().equals(parent.getNamespace())) {
					sb.append(" xmlns=\"").append(escape(child.getNamespace())).append('"');
				}
				sb.append('>');
				writeProperties(sb, child);
				sb.append("</").append(name).append('>');
			} else {
				sb.append('<').append(name).append('>').append(escape(value.toString()))
						.append("</").append(name).append('>');
			}
		}
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null) {
			return out.toByteArray();
		}
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Returns the parsed first element of Body (or a SoapFault), or null if Body is empty. */
	private static Object parseEnvelope(byte[] answer) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new ByteArrayInputStream(answer), null);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Envelope");
		Object envelope = readElement(parser);
		if (!(envelope instanceof SoapObject)) {
			throw new IOException("Invalid SOAP answer: empty Envelope");
		}
		Object body = ((SoapObject) envelope).getPropertySafely("Body");
		if (!(body instanceof SoapObject) || ((SoapObject) body).getPropertyCount() == 0) {
			return null;
		}
		SoapObject bodyObject = (SoapObject) body;
		Object first = bodyObject.getProperty(0);
		if ("Fault".equals(bodyObject.getPropertyName(0)) && first instanceof SoapObject) {
			SoapObject fault = (SoapObject) first;
			return new SoapFault(fault.getPropertySafely("faultcode").toString(),
					fault.getPropertySafely("faultstring").toString());
		}
		return first;
	}

	/** Reads the element the parser stands on (a START_TAG) up to its END_TAG. */
	private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		SoapObject object = null;
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String childName = parser.getName();
				Object child = readElement(parser);
				if (object == null) {
					object = new SoapObject(namespace, "anyType");
				}
				object.addProperty(childName, child);
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new IOException("Invalid SOAP answer: unexpected end of document");
			}
		}
		if (object != null) {
			return object;
		}
		if (text.length() > 0) {
			return new SoapPrimitive(text.toString());
		}
		return new SoapObject(namespace, "anyType");
	}
}
