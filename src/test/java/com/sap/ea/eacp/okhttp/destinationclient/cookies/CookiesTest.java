/*
 * Tests OkHttpCookieJar's storing, host matching, expiry, size limit, age pruning and replacement,
 * and the CookieIdSuppliers that decide whose jar a call uses: one for everyone, one per user or
 * one per HTTP session.
 */
package com.sap.ea.eacp.okhttp.destinationclient.cookies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Supplier;

import javax.servlet.http.HttpSession;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Test;

public class CookiesTest {
    private static final HttpUrl URL = HttpUrl.get("http://backend.test/api");

    @After
    public void clearUser() {
        // The per-user supplier reads stub.user, a JVM-wide property later tests must not inherit.
        System.clearProperty("stub.user");
    }

    @Test
    public void cookieJarLoadsMatchingLiveCookiesAndKeepsItsLimits() throws Exception {
        // A jar limited to two cookies; the sleeps below give each saved cookie a distinct time so
        // age-based behaviour is predictable.
        OkHttpCookieJar jar = new OkHttpCookieJar(2);
        Cookie first = Cookie.parse(URL, "first=1");
        Cookie expired = new Cookie.Builder().name("expired").value("1").domain("backend.test")
                .expiresAt(System.currentTimeMillis() - 1000).build();
        // The other.test cookie is not sent to URL, whose host differs.
        jar.saveFromResponse(URL, Arrays.asList(first, Cookie.parse(HttpUrl.get("http://other.test/"), "other=1")));
        assertEquals(Collections.singletonList(first), jar.loadForRequest(URL));

        Thread.sleep(5);
        jar.saveFromResponse(URL, Collections.singletonList(expired));
        // The expired cookie is never loaded, and with the limit reached the later "latest" cookie
        // does not appear either.
        assertEquals(Collections.singletonList(first), jar.loadForRequest(URL));
        assertEquals(2, jar.getCookieCount());

        Thread.sleep(5);
        jar.saveFromResponse(URL, Collections.singletonList(Cookie.parse(URL, "latest=1")));
        assertEquals(Collections.singletonList(first), jar.loadForRequest(URL));

        jar = new OkHttpCookieJar();
        jar.saveFromResponse(URL, Collections.singletonList(first));
        Thread.sleep(50);
        Cookie young = Cookie.parse(URL, "young=1");
        jar.saveFromResponse(URL, Collections.singletonList(young));
        // first was saved at least 50 ms earlier, so a 25 ms cutoff drops it and keeps young.
        jar.removeOlderThan(25);
        assertEquals(Collections.singletonList(young), jar.loadForRequest(URL));

        Cookie renewed = Cookie.parse(URL, "young=2");
        // Saving a cookie under an existing name replaces the old one instead of adding a second.
        jar.saveFromResponse(URL, Collections.singletonList(renewed));
        assertEquals(Collections.singletonList(renewed), jar.loadForRequest(URL));
    }

    @Test
    public void suppliersIdentifyTheApplicationTheUserOrTheSession() {
        assertEquals(CookieIdSuppliers.none().get(), CookieIdSuppliers.none().get());
        System.setProperty("stub.user", "alice");
        assertEquals(new CookieId("alice"), CookieIdSuppliers.user().get());
        System.setProperty("stub.user", "bob");
        assertEquals(new CookieId("bob"), CookieIdSuppliers.user().get());

        HttpSession session = mock(HttpSession.class);
        when(session.getId()).thenReturn("0123456789AB");
        when(session.getMaxInactiveInterval()).thenReturn(60);
        when(session.getLastAccessedTime()).thenReturn(System.currentTimeMillis());
        Supplier<CookieId> perSession = CookieIdSuppliers.session(() -> session);
        CookieId id = perSession.get();
        // toString shows the first seven characters of the session id and masks each remaining one
        // with a star.
        assertEquals("0123456*****", id.toString());
        assertEquals(id, perSession.get());
        assertTrue(id.isValid());
        // 61 s since the last access exceeds the 60 s inactive interval, so the id turns invalid.
        when(session.getLastAccessedTime()).thenReturn(System.currentTimeMillis() - 61_000);
        assertFalse(id.isValid());
    }
}
