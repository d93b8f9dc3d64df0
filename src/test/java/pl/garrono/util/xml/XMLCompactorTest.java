/*
 * Checks that XML passed through XMLCompactor.compact and then expand comes back unchanged. The
 * helpers turn strings into UTF-8 streams and back. Compact must refuse CDATA sections and DTDs,
 * and expand must refuse malformed input, both with IOException.
 */
package pl.garrono.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XMLCompactorTest {

	static byte[] compact(String xml) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLCompactor.compact(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), out);
		return out.toByteArray();
	}

	static String expand(byte[] compact) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLCompactor.expand(new ByteArrayInputStream(compact), out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void compactThenExpandGivesTheDocumentBack() throws IOException {
		String xml = "<cmi><s _i=\"7\" v=\"true\" w=\"false\"><cn a=\"states\"/><mv b=\"pageState\">x</mv>"
				+ "<c/><g>zażółć &lt; gęślą</g></s><s k=\"1\"/><other q=\"&quot;\">t</other></cmi>";
		// The input already uses the writer's own forms, <x/> for empty elements, &lt; in text and
		// &quot; in attributes, so an exact match is expected.
		assertEquals(xml, expand(compact(xml)));
	}

	@Test
	public void compactRejectsCdataSectionsAndDeclarations() {
		assertThrows(IOException.class, () -> compact("<a><![CDATA[x]]></a>"));
		assertThrows(IOException.class, () -> compact("<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>"));
	}

	/**
	 * The timeout makes the test fail, instead of hang, if expand loops on truncated data.
	 */
	@Test(timeout = 10000)
	public void expandRejectsAnUnknownMarkerAndDataWithoutItsEndMarker() {
		assertThrows(IOException.class, () -> expand(new byte[] { 12, 0 }));
		assertThrows(IOException.class, () -> expand(new byte[] { 1, 'a' }));
		assertThrows(IOException.class, () -> expand(new byte[] { 2, 'x' }));
	}
}
