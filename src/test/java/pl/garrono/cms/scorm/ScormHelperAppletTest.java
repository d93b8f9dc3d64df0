/*
 * Loads ScormHelperApplet through AppletHost, which sets the name=value parameters and calls init
 * and start. Encoded text must open with a "{!method!}" header, or "{!method,xc!}" unless
 * xmlCompact=false is passed, and decode must give the exact text back. The tests also cover input
 * without a header or with a bare method name, removeUnnecessary, and the onload call made from
 * start, which shows in what JSObject.eval prints.
 */
package pl.garrono.cms.scorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import browser.AppletHost;

public class ScormHelperAppletTest {

	static final String TEXT = "<cmi><s v=\"zażółć\">1 &lt; 2</s></cmi>";

	@Test
	public void encodeThenDecodeGivesTheTextBackForEachMethodAndNothingForCutData() {
		for (String method : new String[] { "7zip", "gzip", "defl" }) {
			ScormHelperApplet applet = AppletHost.load("compressMethod=" + method, "xmlCompact=false");
			String encoded = applet.encode(TEXT);
			assertTrue(encoded, encoded.startsWith("{!" + method + "!}"));
			assertEquals(TEXT, applet.decode(encoded));
			// The cut is only in the body, since each header here is 8 characters, as in
			// "{!gzip!}"; decode must then give "" rather than throw.
			assertEquals("", applet.decode(encoded.substring(0, encoded.length() - 8)));
		}
	}

	@Test
	public void xmlCompactModeIsTheDefaultAndRoundTripsForEachMethod() {
		String[][] params = { {}, { "compressMethod=gzip" }, { "compressMethod=defl" } };
		String[] headers = { "{!7zip,xc!}", "{!gzip,xc!}", "{!defl,xc!}" };
		for (int i = 0; i < params.length; i++) {
			ScormHelperApplet applet = AppletHost.load(params[i]);
			String encoded = applet.encode(TEXT);
			assertTrue(encoded, encoded.startsWith(headers[i]));
			assertEquals(TEXT, applet.decode(encoded));
		}
	}

	@Test
	public void decodeReadsDataWithoutHeaderAsGzipAndABareMethodName() {
		// substring(8) strips an 8-character header, which fits because "gzip" and "defl" both
		// have four letters.
		String gzipBody = AppletHost.load("compressMethod=gzip", "xmlCompact=false").encode(TEXT).substring(8);
		String deflBody = AppletHost.load("compressMethod=defl", "xmlCompact=false").encode(TEXT).substring(8);
		ScormHelperApplet applet = AppletHost.load();
		assertEquals(TEXT, applet.decode(gzipBody));
		assertEquals(TEXT, applet.decode("defl" + deflBody));
	}

	@Test
	public void removeUnnecessaryDropsTheSpaceOfSelfClosingTagsOnlyWithoutXmlCompact() {
		String text = "<a><b /></a>";
		ScormHelperApplet plain = AppletHost.load("xmlCompact=false");
		assertEquals("<a><b/></a>", plain.decode(plain.encode(text)));
		ScormHelperApplet kept = AppletHost.load("xmlCompact=false", "removeUnnecessary=false");
		assertEquals(text, kept.decode(kept.encode(text)));
		ScormHelperApplet compact = AppletHost.load();
		// In compact mode the space in "1 /> 2" stays, and '>' comes back as &gt; because the
		// document is written out again as XML.
		assertEquals("<a>1 /&gt; 2</a>", compact.decode(compact.encode("<a>1 /> 2</a>")));
	}

	@Test
	public void startCallsThePageOnloadFunctionOnlyWhenSet() {
		assertTrue(printed(() -> AppletHost.load("onload=scormLoaded")).contains("window.eval: scormLoaded('ok')"));
		String without = printed(() -> AppletHost.load());
		assertFalse(without.contains("window.eval"));
		// Without onload, start prints a "not fired" notice instead of calling the page.
		assertTrue(without.contains("not fired"));
	}

	/**
	 * Captures what run prints; the finally block restores System.out even if run throws, so later
	 * output is not lost.
	 */
	static String printed(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}
}
