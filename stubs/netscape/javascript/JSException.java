/*
 * Stand-in for the Java plug-in's error from the browser's JavaScript window.
 */
package netscape.javascript;

@SuppressWarnings("serial")
public class JSException extends RuntimeException {
}
