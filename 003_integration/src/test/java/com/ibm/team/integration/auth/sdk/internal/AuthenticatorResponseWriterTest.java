/*
 * Checks how AuthenticatorResponseWriter.sendError picks an output format from Accept and a
 * charset from Accept-Charset, using the proxy-based fakes in Fakes. Every case sends the same 502
 * error. Its message mixes markup characters, quotes and a non-ASCII letter, its explanation is
 * null, and it has a user action, so escaping and the omission of null fields show in each format.
 */
package com.ibm.team.integration.auth.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.ibm.team.integration.core.common.json.JSONObject;

public class AuthenticatorResponseWriterTest {

	private final AuthenticatorResponseWriter writer = new AuthenticatorResponseWriter();

	private Fakes.Response send(String... headers) {
		Fakes.Response response = new Fakes.Response();
		// The explanation argument is null, which is why no format may contain
		// error_message_explanation.
		writer.sendError(Fakes.request(headers), response.proxy, 502, "bad_gateway", "<b>R&D's \"server\"</b> caf\u00e9",
				null, "Try again");
		return response;
	}

	@Test
	public void errorIsWrittenAsJsonByDefault() throws Exception {
		for (String accept : new String[] { null, "*/*", "application/json", "text/html;q=0.5, application/*" }) {
			Fakes.Response response = send("Accept", accept);
			assertEquals(502, response.set.get("setStatus"));
			assertEquals("application/json", response.set.get("setContentType"));
			JSONObject json = JSONObject.parse(new StringReader(response.body.toString("UTF-8")));
			assertEquals("bad_gateway", json.get("error_code"));
			assertEquals("<b>R&D's \"server\"</b> caf\u00e9", json.get("error_message"));
			assertFalse(json.containsKey("error_message_explanation"));
			assertEquals("Try again", json.get("error_message_useraction"));
		}
	}

	@Test
	public void htmlIsEscapedAndOtherTypesGetPlainTextInTheNegotiatedCharset() throws Exception {
		// Here HTML outweighs the wildcard, so every markup character in the message is
		// entity-escaped inside a pre block.
		String html = send("Accept", "text/html,application/xhtml+xml,*/*;q=0.8").body.toString("UTF-8");
		assertTrue(html, html.startsWith("<html><body><pre>"));
		assertTrue(html, html.contains("error_message: &lt;b&gt;R&amp;D&#39;s &quot;server&quot;&lt;/b&gt; caf\u00e9"));
		assertFalse(html, html.contains("<b>"));

		// nothing acceptable: plain text; ISO-8859-1 only when asked for without UTF-8
		Fakes.Response plain = send("Accept", "image/png", "Accept-Charset", "iso-8859-1, utf-16");
		assertEquals("text/plain", plain.set.get("setContentType"));
		assertEquals("ISO-8859-1", plain.set.get("setCharacterEncoding"));
		String text = new String(plain.body.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(text, text.startsWith("error_code: bad_gateway"));
		assertTrue(text, text.contains("<b>R&D's \"server\"</b> caf\u00e9"));
		assertFalse(text, text.contains("error_message_explanation"));
		// When UTF-8 is acceptable it is chosen even though ISO-8859-1 is listed first.
		assertEquals("UTF-8", send("Accept-Charset", "iso-8859-1, utf-8").set.get("setCharacterEncoding"));

		Fakes.Response committed = new Fakes.Response();
		// Once a response is committed, the writer must set no status and write no bytes.
		committed.committed = true;
		writer.sendError(Fakes.request(), committed.proxy, 500, "c", "m", null, null);
		assertEquals(0, committed.body.size());
		assertNull(committed.set.get("setStatus"));
	}
}
