/*
 * Stand-in for the XP library's XMLWriter: a Writer for character data that also writes markup.
 */
package com.jclark.xml.output;

import java.io.IOException;
import java.io.Writer;

public abstract class XMLWriter extends Writer {

	public abstract void startElement(String name) throws IOException;

	public abstract void attribute(String name, String value) throws IOException;

	public abstract void endElement(String name) throws IOException;
}
