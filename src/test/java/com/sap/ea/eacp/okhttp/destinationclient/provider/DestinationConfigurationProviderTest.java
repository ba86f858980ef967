/*
 * Tests how DestinationConfigurationProvider builds the OkHttpClient: which settings come from a
 * caller's base client, from the destination's okhttp properties or from defaults; how
 * ConnectionPooling and the authentication type decide whether connections are reused; and how
 * long a provided configuration is kept before the destination is read again.
 */
package com.sap.ea.eacp.okhttp.destinationclient.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.sap.ea.eacp.okhttp.TestDestinations;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.DestinationConfiguration;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.ConnectionPooling;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;

public class DestinationConfigurationProviderTest {
    @Rule
    public final TestDestinations destinations = new TestDestinations();
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void buildsTheClientFromTheBaseClientAndTheDestinationsSettings() throws Exception {
        // okhttp.readTimeout is given in seconds: 7 becomes 7000 ms below.
        destinations.write("backend", "URL=" + server.url("/"), "ProxyType=Internal", "Authentication=NoAuthentication", "okhttp.readTimeout=7");
        Interceptor interceptor = chain -> chain.proceed(chain.request());
        OkHttpClient base = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        OkHttpClient client = DestinationConfigurationProvider.newBuilder("backend").okHttpClient(base).build().provide().getClient();
        assertEquals(7000, client.readTimeoutMillis());
        // The base client's interceptors and connection pool are carried into the built client.
        assertEquals(Arrays.asList(interceptor), client.interceptors());
        assertSame(base.connectionPool(), client.connectionPool());

        destinations.write("backend", "URL=" + server.url("/"), "ProxyType=Internal", "Authentication=NoAuthentication");
        // Without a base client or timeout property the read timeout is 120 s.
        assertEquals(120_000, DestinationConfigurationProvider.newBuilder("backend").build().provide().getClient().readTimeoutMillis());
    }

    @Test
    public void poolsConnectionsAsTheDestinationSays() throws Exception {
        System.setProperty("stub.user", "bob");
        // Sequence numbers 0 and 1 mean the second request reused the first connection; 0 and 0
        // mean a new connection for each.
        assertEquals(Arrays.asList(0, 1), connectionUses(ConnectionPooling.DEFAULT, "NoAuthentication"));
        assertEquals(Arrays.asList(0, 0), connectionUses(ConnectionPooling.DISABLE, "NoAuthentication"));
        // Under DEFAULT a PrincipalPropagation destination opens a new connection per call, while
        // DESTINATION pools even for it.
        assertEquals(Arrays.asList(0, 0), connectionUses(ConnectionPooling.DEFAULT, "PrincipalPropagation"));
        assertEquals(Arrays.asList(0, 1), connectionUses(ConnectionPooling.DESTINATION, "PrincipalPropagation"));

        DestinationConfigurationProvider provider = DestinationConfigurationProvider.newBuilder("backend")
                .connectionPooling(ConnectionPooling.DESTINATION).cacheFor(TimeUnit.MILLISECONDS, 1).build();
        OkHttpClient first = provider.provide().getClient();
        destinations.write("backend", "URL=" + server.url("/"), "ProxyType=Internal", "Authentication=NoAuthentication", "okhttp.readTimeout=3");
        Thread.sleep(5);
        OkHttpClient rebuilt = provider.provide().getClient();
        // The changed timeout yields a new client that keeps the provider's pool, while a
        // separately built provider gets a pool of its own.
        assertNotSame(first, rebuilt);
        assertSame(first.connectionPool(), rebuilt.connectionPool());
        assertNotSame(first.connectionPool(), DestinationConfigurationProvider.newBuilder("backend")
                .connectionPooling(ConnectionPooling.DESTINATION).build().provide().getClient().connectionPool());
    }

    @Test
    public void keepsTheConfigurationForTheCachingPeriodAndWhileItIsUnchanged() throws Exception {
        destinations.write("backend", "URL=" + server.url("/"), "ProxyType=Internal", "Authentication=NoAuthentication");
        DestinationConfigurationProvider provider = DestinationConfigurationProvider.newBuilder("backend")
                .cacheFor(TimeUnit.MILLISECONDS, 300).build();
        DestinationConfiguration first = provider.provide();
        Thread.sleep(350);
        // After the 300 ms period the destination is read again, but since it is unchanged the
        // same configuration object comes back.
        assertSame(first, provider.provide());

        destinations.write("backend", "URL=" + server.url("/"), "ProxyType=Internal", "Authentication=NoAuthentication", "XForward=ENABLE");
        // A change made within the period is not seen until the period ends.
        assertSame(first, provider.provide());
        Thread.sleep(350);
        DestinationConfiguration changed = provider.provide();
        assertNotSame(first, changed);
        assertEquals("ENABLE", changed.getProperties().get("XForward"));

        // A zero caching period is refused at build.
        assertThrows(IllegalArgumentException.class,
                () -> DestinationConfigurationProvider.newBuilder("backend").cacheFor(TimeUnit.SECONDS, 0).build());
    }

    /** Makes two calls with one client and gives, for each, how many requests its connection had carried before. */
    private List<Integer> connectionUses(ConnectionPooling pooling, String authentication) throws Exception {
        destinations.write("backend", "URL=" + server.url("/"), "ProxyType=Internal", "Authentication=" + authentication,
                "ConnectionPooling=" + pooling);
        OkHttpClient client = DestinationConfigurationProvider.newBuilder("backend").build().provide().getClient();
        // Reading each body to the end releases its connection to the pool before the next call,
        // which lets reuse show in the sequence numbers.
        for (int call = 0; call < 2; call++) {
            server.enqueue(new MockResponse().setBody("ok"));
            client.newCall(new Request.Builder().url(server.url("/")).build()).execute().body().string();
        }
        // Requests are taken in arrival order, one per call.
        return Arrays.asList(server.takeRequest().getSequenceNumber(), server.takeRequest().getSequenceNumber());
    }
}
