/*
 * Stand-in for the web page and browser that host ScormHelperApplet: the arguments are the
 * applet's <param>s as name=value; the applet is created, init() and start() are called as a
 * browser does, and then each line of standard input is a call from the page's script:
 * "encode TEXT", "decode TEXT" or "log TEXT".
 */
package browser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import pl.garrono.cms.scorm.ScormHelperApplet;

public class AppletHost implements AppletStub {

	private final Map<String, String> params = new HashMap<>();

	public static ScormHelperApplet load(String... params) {
		AppletHost host = new AppletHost();
		for (String param : params) {
			int eq = param.indexOf('=');
			host.params.put(param.substring(0, eq), param.substring(eq + 1));
		}
		ScormHelperApplet applet = new ScormHelperApplet();
		applet.setStub(host);
		applet.init();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws IOException {
		ScormHelperApplet applet = load(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			int space = line.indexOf(' ');
			String call = space < 0 ? line : line.substring(0, space);
			String text = space < 0 ? "" : line.substring(space + 1);
			if (call.equals("encode")) {
				System.out.println(applet.encode(text));
			} else if (call.equals("decode")) {
				System.out.println(applet.decode(text));
			} else if (call.equals("log")) {
				applet.log(text);
			} else {
				System.out.println("calls: encode TEXT, decode TEXT, log TEXT");
			}
		}
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
