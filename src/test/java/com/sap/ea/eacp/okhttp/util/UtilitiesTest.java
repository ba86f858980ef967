/*
 * Tests the util helpers: BasicAuthenticator answering a 401 with credentials once, the shared
 * DefaultOkHttpClient and how set replaces or resets it, and HttpsUrlConverter's scheme change.
 */
package com.sap.ea.eacp.okhttp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;

public class UtilitiesTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void basicAuthenticatorAnswersAnUnauthorizedResponse() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("in"));
        OkHttpClient client = new OkHttpClient.Builder().authenticator(new BasicAuthenticator("alice", "secret")).build();
        try (Response response = client.newCall(new Request.Builder().url(server.url("/")).build()).execute()) {
            assertEquals("in", response.body().string());
        }
        // The first request goes out without credentials; only the 401 makes the authenticator add
        // them to the retry.
        assertNull(server.takeRequest().getHeader("Authorization"));
        assertEquals(Credentials.basic("alice", "secret"), server.takeRequest().getHeader("Authorization"));

        // When the retry with credentials also gets 401, the authenticator gives up and the client
        // returns that 401, leaving the third response unused.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("resent once too often"));
        try (Response response = client.newCall(new Request.Builder().url(server.url("/")).build()).execute()) {
            assertEquals(401, response.code());
        }
    }

    @Test
    public void defaultClientIsSharedUntilReplaced() {
        OkHttpClient shared = DefaultOkHttpClient.get();
        assertSame(shared, DefaultOkHttpClient.get());
        assertEquals(120_000, shared.readTimeoutMillis());

        OkHttpClient own = new OkHttpClient();
        DefaultOkHttpClient.set(own);
        assertSame(own, DefaultOkHttpClient.get());
        // set(null) drops the replacement, and get then gives a new default client with the 120 s
        // read timeout again.
        DefaultOkHttpClient.set(null);
        assertNotSame(own, DefaultOkHttpClient.get());
        assertEquals(120_000, DefaultOkHttpClient.get().readTimeoutMillis());
    }

    @Test
    public void httpsUrlsTurnHttpKeepingTheirPort() {
        // The https default port 443 is written out in the http URL, so the converted URL still
        // addresses the same port.
        assertEquals(HttpUrl.get("http://backend.test:443/a/b?c=d"), HttpsUrlConverter.toHttp(HttpUrl.get("https://backend.test/a/b?c=d")));
    }
}
