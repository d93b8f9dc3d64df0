/*
 * Stand-in for the XP parser's event of that name; XMLCompactor reads none of its members.
 */
package com.jclark.xml.parse;

public class EndEntityReferenceEvent {
}
