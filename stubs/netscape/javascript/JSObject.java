/*
 * Stand-in for the browser's JavaScript window that the Java plug-in hands to an applet; no
 * browser runs here. It prints each script that it is asked to run and returns null.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object eval(String script) {
		System.out.println("window.eval: " + script);
		return null;
	}
}
