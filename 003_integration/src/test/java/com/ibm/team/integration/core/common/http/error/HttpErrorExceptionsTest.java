package com.ibm.team.integration.core.common.http.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;

public class HttpErrorExceptionsTest {

	@Test
	public void eachExceptionGivesItsStatusAndItsOwnDefaultText() {
		HttpResponseException[] all = { new HttpUnauthorizedException(), new HttpForbiddenException(),
				new HttpNotFoundException(), new HttpMethodNotAllowedException(), new HttpNotAcceptableException(),
				new HttpConflictException(), new HttpGoneException(), new HttpPreconditionFailedException(),
				new HttpUnsupportedMediaTypeException(), new HttpNotImplementedException(),
				new HttpServiceUnavailableException() };
		int[] statuses = { 401, 403, 404, 405, 406, 409, 410, 412, 415, 501, 503 };
		Set<String> texts = new HashSet<String>();
		for (int i = 0; i < all.length; i++) {
			String text = all[i].getReasonPhrase();
			assertEquals(all[i].getClass().getSimpleName(), statuses[i], all[i].getStatusCode());
			// the bundle's text, not the key it falls back to
			assertFalse(text, text.startsWith("http.error."));
			assertTrue(text, texts.add(text));
		}
	}
}
