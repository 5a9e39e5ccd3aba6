/*
 * Small replacement of the ksoap2-android library (org.ksoap2) for this app, written from its
 * callers (sign_up, uploadentries): only the members they use, plus what the transport needs.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * An XML element with named child properties, in order. Requests are built from these, and
 * answers are parsed back into them (elements parsed from an answer are named "anyType").
 */
public class SoapObject {

	private final String namespace;
	private final String name;
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	/** The first property with this name; throws when there is none. */
	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return values.get(i);
	}

	/** Like getProperty(String), but returns a NullSoapObject (toString() null) when missing. */
	public Object getPropertySafely(String name) {
		int i = names.indexOf(name);
		if (i < 0) {
			return new NullSoapObject();
		}
		return values.get(i);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
