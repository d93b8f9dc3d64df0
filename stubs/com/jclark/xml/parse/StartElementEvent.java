/*
 * Stand-in for the XP parser's event for a start tag: its name and attributes.
 */
package com.jclark.xml.parse;

import org.xml.sax.Attributes;

public class StartElementEvent {

	private final String name;
	private final Attributes attributes;

	public StartElementEvent(String name, Attributes attributes) {
		this.name = name;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	public int getAttributeCount() {
		return attributes.getLength();
	}

	public String getAttributeName(int i) {
		return attributes.getQName(i);
	}

	public String getAttributeValue(int i) {
		return attributes.getValue(i);
	}

	/**
	 * @return the value, or null where the attribute is absent
	 */
	public String getAttributeValue(String name) {
		return attributes.getValue(name);
	}
}
