/*
 * Stand-in for the XP library's UTF8XMLWriter: writes XML as UTF-8, text with '&', '<' and '>'
 * escaped, attribute values quoted and escaped, and an element with no content as <x/>.
 */
package com.jclark.xml.output;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class UTF8XMLWriter extends XMLWriter {

	private final Writer out;
	private boolean inStartTag;

	public UTF8XMLWriter(OutputStream out) {
		this.out = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
	}

	public void startElement(String name) throws IOException {
		closeStartTag();
		out.write('<');
		out.write(name);
		inStartTag = true;
	}

	public void attribute(String name, String value) throws IOException {
		out.write(' ');
		out.write(name);
		out.write("=\"");
		escape(value.toCharArray(), 0, value.length(), true);
		out.write('"');
	}

	public void endElement(String name) throws IOException {
		if (inStartTag) {
			inStartTag = false;
			out.write("/>");
		} else {
			out.write("</");
			out.write(name);
			out.write('>');
		}
	}

	public void write(char[] chars, int start, int length) throws IOException {
		closeStartTag();
		escape(chars, start, length, false);
	}

	private void closeStartTag() throws IOException {
		if (inStartTag) {
			inStartTag = false;
			out.write('>');
		}
	}

	private void escape(char[] chars, int start, int length, boolean inAttribute) throws IOException {
		for (int i = start; i < start + length; i++) {
			char c = chars[i];
			if (c == '&') {
				out.write("&amp;");
			} else if (c == '<') {
				out.write("&lt;");
			} else if (c == '>') {
				out.write("&gt;");
			} else if (c == '"' && inAttribute) {
				out.write("&quot;");
			} else {
				out.write(c);
			}
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
