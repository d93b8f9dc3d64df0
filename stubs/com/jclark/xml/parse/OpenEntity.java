/*
 * Stand-in for the XP parser's opened entity: the document's bytes and the encoding to read them in.
 */
package com.jclark.xml.parse;

import java.io.InputStream;
import java.net.URL;

public class OpenEntity {

	private final InputStream inputStream;
	private final String encoding;

	public OpenEntity(InputStream inputStream, String location, URL base, String encoding) {
		this.inputStream = inputStream;
		this.encoding = encoding;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String getEncoding() {
		return encoding;
	}
}
