/*
 * Checks time-based expiry in LocalSessionStateProvider and IdentityForStringCache. Each test
 * gives one entry an expiry 150 ms ahead and another a minute ahead, then sleeps 200 ms. Expired
 * entries read as absent through both get and remove. The identity cache runs a dropped entry's
 * sign-out callback once on expiry but not on explicit removal.
 */
package com.ibm.team.integration.auth.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ExpiringCachesTest {

	/**
	 * Expiry is an absolute Date, so the sleep must outlast the gap between this call and the
	 * check.
	 */
	private static Date in(long ms) {
		return new Date(System.currentTimeMillis() + ms);
	}

	@Test
	public void sessionStateIsKeptReturnedAndRemovedUntilItExpires() throws Exception {
		LocalSessionStateProvider provider = new LocalSessionStateProvider();
		provider.setSessionState("cookie1", "state1", in(60000));
		provider.setSessionState("cookie2", "state2", in(150));
		assertEquals("state1", provider.getSessionState("cookie1"));
		assertEquals("state2", provider.getSessionState("cookie2"));

		assertEquals("state1", provider.removeSessionState("cookie1"));
		assertNull(provider.getSessionState("cookie1"));
		// A second removal of the same key finds nothing.
		assertNull(provider.removeSessionState("cookie1"));
		assertNull(provider.getSessionState("unknown"));

		Thread.sleep(200);
		assertNull(provider.getSessionState("cookie2"));
		assertNull(provider.removeSessionState("cookie2"));
	}

	@Test
	public void identityCacheSignsOutAnEntryOnceWhenItDropsIt() throws Exception {
		final AtomicInteger signouts = new AtomicInteger();
		IdentityForStringCache cache = new IdentityForStringCache();
		// The principal is null, and both callbacks count into one counter, so the total shows how
		// many sign-outs ran across the whole cache.
		IdentityCacheEntry shortLived = cache.put("token1", null, in(150), (principal, unused) -> signouts.incrementAndGet());
		IdentityCacheEntry live = cache.put("token2", null, in(60000), (principal, unused) -> signouts.incrementAndGet());

		assertSame(shortLived, cache.get("token1"));
		assertEquals(0, signouts.get());
		Thread.sleep(200);
		assertNull(cache.get("token1"));
		assertEquals(1, signouts.get());
		// Neither a later get nor a remove on the expired key runs the callback again, so the
		// count stays at 1.
		assertNull(cache.get("token1"));
		assertNull(cache.remove("token1"));
		assertEquals(1, signouts.get());

		// an explicit removal of a live entry hands it back; the caller runs any sign-out itself
		assertSame(live, cache.remove("token2"));
		assertNull(cache.get("token2"));
		assertEquals(1, signouts.get());
	}
}
