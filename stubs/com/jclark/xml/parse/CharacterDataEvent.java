/*
 * Stand-in for the XP parser's event for a run of character data.
 */
package com.jclark.xml.parse;

import java.io.IOException;
import java.io.Writer;

public class CharacterDataEvent {

	private final char[] chars;
	private final int start;
	private final int length;

	public CharacterDataEvent(char[] chars, int start, int length) {
		this.chars = chars;
		this.start = start;
		this.length = length;
	}

	public void writeChars(Writer writer) throws IOException {
		writer.write(chars, start, length);
	}
}
