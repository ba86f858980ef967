/*
 * Exercises OkHttpDestination and OkHttpDestinationCallFactory end to end against a MockWebServer,
 * with destinations written as property files by the TestDestinations rule and the stubs driven by
 * system properties. Each test writes the destination named "backend", creates a client from it,
 * sends a call and checks what the server or a proxy server received: path joining, authentication
 * headers, proxy routing, forwarded headers, TLS trust and property overrides. The helpers body
 * and call rewrite the destination before every call, so one test can try many settings in turn.
 */
package com.sap.ea.eacp.okhttp.destinationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sap.ea.eacp.okhttp.TestDestinations;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.XForward;
import com.sap.ea.eacp.okhttp.destinationclient.provider.DestinationConfigurationProvider;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class OkHttpDestinationTest {
    @Rule
    public final TestDestinations destinations = new TestDestinations();
    @Rule
    public final MockWebServer server = new MockWebServer();

    @After
    public void clearProxyProperties() {
        // The proxy settings are JVM-wide system properties, so leaving them set would send later
        // tests' calls to a proxy server that is already shut down.
        for (String name : new String[]{"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"}) {
            System.clearProperty(name);
        }
    }

    @Test
    public void callsTheNamedDestinationThroughTheDefaultLookups() throws Exception {
        // The URL ends in "/api/", and the path checked below shows that a leading slash in
        // newRequest does not reset to the root: "/api/" plus "/some/path" gives "/api/some/path".
        destinations.write("backend", "URL=" + server.url("/api/"), "ProxyType=Internal",
                "Authentication=BasicAuthentication", "User=alice", "Password=secret");
        server.enqueue(new MockResponse().setBody("hello"));

        OkHttpDestination destination = OkHttpDestination.create("backend");
        try (Response response = destination.execute(destination.newRequest("/some/path").build())) {
            assertEquals("hello", response.body().string());
        }

        RecordedRequest request = server.takeRequest();
        assertEquals("/api/some/path", request.getPath());
        // BasicAuthentication sends the destination's own User and Password as a Basic header.
        assertEquals(Credentials.basic("alice", "secret"), request.getHeader("Authorization"));
        // A URL on a host other than the destination's is refused with IllegalArgumentException
        // instead of being sent.
        assertThrows(IllegalArgumentException.class, () -> destination.newRequest(HttpUrl.get("http://other.test/api/")));
    }

    @Test
    public void callFactoryKeepsTheCallersRequestAndAddsTheDestinationsHeaders() throws Exception {
        // Here the URL has no trailing slash, so resolving "api/x" against ".../api" replaces the
        // last segment; the caller's request URL is "/api/x" and the factory sends that path
        // unchanged.
        destinations.write("backend", "URL=" + server.url("/api"), "ProxyType=Internal",
                "Authentication=BasicAuthentication", "User=alice", "Password=secret");
        server.enqueue(new MockResponse().setBody("hello"));

        OkHttpDestinationCallFactory factory = OkHttpDestinationCallFactory.create("backend");
        Request request = new Request.Builder().url(factory.url().resolve("api/x")).header("X-Caller", "me").build();
        try (Response response = factory.newCall(request).execute()) {
            assertEquals("hello", response.body().string());
        }

        RecordedRequest received = server.takeRequest();
        assertEquals("/api/x", received.getPath());
        assertEquals("me", received.getHeader("X-Caller"));
        assertEquals(Credentials.basic("alice", "secret"), received.getHeader("Authorization"));
        // newCall checks the host as well, throwing before any call object is returned.
        assertThrows(IllegalArgumentException.class,
                () -> factory.newCall(new Request.Builder().url("http://other.test/api/x").build()));
    }

    @Test
    public void sendsTheHeadersOfEachAuthenticationType() throws Exception {
        // stub.user names the signed-in user whose identity the single-sign-on types carry; the
        // basic row still uses the destination's User.
        System.setProperty("stub.user", "bob");
        String url = server.url("/api/x").toString();
        // Each row is authentication type, header name and expected value; each expected token is
        // the Base64 form (see token) of a claim made of the user and either the URL, the
        // destination name or a fixed word.
        String[][] expected = {
                {"BasicAuthentication", "Authorization", Credentials.basic("alice", "secret")},
                {"AppToAppSSO", "Authorization", "SAML2.0 " + token("bob@" + url)},
                {"SAPAssertionSSO", "MYSAPSSO2", token("bob@backend")},
                {"OAuth2SAMLBearerAssertion", "Authorization", "Bearer " + token("bob@backend")},
                {"PrincipalPropagation", "SAP-Connectivity-Authentication", "Bearer " + token("bob@principal")},
        };
        for (String[] authentication : expected) {
            RecordedRequest request = call("URL=" + server.url("/api"), "ProxyType=Internal", "User=alice",
                    "Password=secret", "Authentication=" + authentication[0]);
            assertEquals(authentication[0], authentication[2], request.getHeader(authentication[1]));
        }
        // NoAuthentication sends no Authorization header at all.
        assertNull(call("URL=" + server.url("/api"), "ProxyType=Internal", "Authentication=NoAuthentication")
                .getHeader("Authorization"));

        // ClientCertificateAuthentication passes create but fails with IllegalArgumentException
        // when a request is built.
        destinations.write("backend", "URL=" + server.url("/api"), "ProxyType=Internal", "Authentication=ClientCertificateAuthentication");
        OkHttpDestination clientCertificate = OkHttpDestination.create("backend");
        assertThrows(IllegalArgumentException.class, () -> clientCertificate.newRequest("x"));
        // Authentication values are matched case-sensitively: the lower-case spelling is already
        // rejected by create.
        destinations.write("backend", "URL=" + server.url("/api"), "ProxyType=Internal", "Authentication=basicauthentication");
        assertThrows(IllegalArgumentException.class, () -> OkHttpDestination.create("backend"));
        // A destination without an Authentication property fails in create with
        // NullPointerException.
        destinations.write("backend", "URL=" + server.url("/api"), "ProxyType=Internal");
        assertThrows(NullPointerException.class, () -> OkHttpDestination.create("backend"));
    }

    @Test
    public void callsOnPremiseDestinationsThroughTheConnectivityProxyOverHttp() throws Exception {
        // stub.account gives the account expected in the consumer-account header below.
        System.setProperty("stub.account", "acme");
        try (MockWebServer proxy = new MockWebServer()) {
            // The test needs the environment variable HC_OP_HTTP_PROXY_PORT and starts its proxy
            // server on that port, where on-premise calls are expected to arrive.
            proxy.start(Integer.parseInt(System.getenv("HC_OP_HTTP_PROXY_PORT")));
            proxy.enqueue(new MockResponse());
            destinations.write("backend", "URL=https://backend.test:8443/api", "ProxyType=OnPremise", "Authentication=NoAuthentication");

            OkHttpDestination destination = OkHttpDestination.create("backend");
            destination.execute(destination.newRequest("x").build()).close();

            RecordedRequest request = proxy.takeRequest();
            // The absolute-form request line shows the call went through the proxy, and that the
            // https URL was sent as http while keeping port 8443.
            assertEquals("GET http://backend.test:8443/api/x HTTP/1.1", request.getRequestLine());
            assertEquals("acme", request.getHeader("SAP-Connectivity-ConsumerAccount"));
        }
    }

    @Test
    public void usesTheInternetProxyUnlessTheHostIsExcluded() throws Exception {
        try (MockWebServer proxy = new MockWebServer()) {
            proxy.enqueue(new MockResponse());
            System.setProperty("http.proxyHost", proxy.getHostName());
            System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
            body("URL=http://backend.test/api", "ProxyType=Internet", "Authentication=NoAuthentication");
            // The proxy received the full URL, so backend.test never has to resolve.
            assertEquals("GET http://backend.test/api/x HTTP/1.1", proxy.takeRequest().getRequestLine());

            String host = server.getHostName();
            // A host listed among the pipe-separated nonProxyHosts entries bypasses the proxy and
            // the call reaches server directly.
            System.setProperty("http.nonProxyHosts", "other.test|" + host);
            assertEquals("/api/x", call("URL=" + server.url("/api"), "ProxyType=Internet", "Authentication=NoAuthentication").getPath());
            // A leading "*" matches any prefix: for a host such as "localhost" the pattern becomes
            // "*calhost", which still matches.
            System.setProperty("http.nonProxyHosts", "*" + host.substring(2));
            assertEquals("/api/x", call("URL=" + server.url("/api"), "ProxyType=Internet", "Authentication=NoAuthentication").getPath());
            System.clearProperty("http.nonProxyHosts");
            // The destination property okhttp.ignoreProxy=true bypasses the proxy even with no
            // exclusion set.
            assertEquals("/api/x", call("URL=" + server.url("/api"), "ProxyType=Internet", "Authentication=NoAuthentication",
                    "okhttp.ignoreProxy=true").getPath());
            // Of the four calls only the first went through the proxy.
            assertEquals(1, proxy.getRequestCount());
        }
    }

    @Test
    public void forwardsTheRequestUrlWhenXForwardIsEnabled() throws Exception {
        // XForward is accepted here in lower case, unlike the Authentication values above.
        RecordedRequest request = call("URL=" + server.url("/api"), "ProxyType=Internal", "Authentication=NoAuthentication", "XForward=enable");
        // The forwarding headers describe the URL actually sent: its host, the joined path and the
        // scheme.
        assertEquals(server.getHostName(), request.getHeader("X-Forwarded-Host"));
        assertEquals("/api/x", request.getHeader("X-Forwarded-Path"));
        assertEquals("http", request.getHeader("X-Forwarded-Proto"));

        // Without XForward no forwarding header is sent.
        assertNull(call("URL=" + server.url("/api"), "ProxyType=Internal", "Authentication=NoAuthentication").getHeader("X-Forwarded-Host"));
    }

    @Test
    public void trustsTheDestinationsTrustStoreOrAllWhenAsked() throws Exception {
        // The server certificate names the server's host, so once it is trusted the hostname check
        // passes too; the second certificate is the client's, for mutual TLS.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        HeldCertificate client = new HeldCertificate.Builder().build();
        // The server trusts the client certificate; false means no tunnelling proxy sits in front
        // of it.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate)
                .addTrustedCertificate(client.certificate()).build().sslSocketFactory(), false);
        // Client authentication is requested but not required, so the later calls without a key
        // store still complete the handshake.
        server.requestClientAuth();
        // Loading with null creates an empty PKCS12 store; it is written into the destinations
        // folder so the destination can name it by file name alone.
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", certificate.certificate());
        try (OutputStream out = new FileOutputStream(destinations.newFile("truststore.p12"))) {
            trustStore.store(out, "changeit".toCharArray());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", client.keyPair().getPrivate(), "secret".toCharArray(), new Certificate[]{client.certificate()});
        try (OutputStream out = new FileOutputStream(destinations.newFile("client.p12"))) {
            keyStore.store(out, "secret".toCharArray());
        }
        String url = "URL=" + server.url("/api");

        // call enqueues the response for this first call; body does not, so the later successful
        // calls enqueue their own.
        RecordedRequest withClientCertificate = call(url, "ProxyType=Internal", "Authentication=NoAuthentication", "TrustStoreLocation=truststore.p12",
                "TrustStorePassword=changeit", "KeyStoreLocation=client.p12", "KeyStorePassword=secret");
        // On the server side the peer is the client, so the first peer certificate shows that the
        // key store's certificate was presented.
        assertEquals(client.certificate(), withClientCertificate.getHandshake().peerCertificates().get(0));

        server.enqueue(new MockResponse().setBody("trusted"));
        assertEquals("trusted", body(url, "ProxyType=Internal", "Authentication=NoAuthentication",
                "TrustStoreLocation=truststore.p12", "TrustStorePassword=changeit"));
        server.enqueue(new MockResponse().setBody("all"));
        // TrustAll=true accepts the server's certificate without any trust store.
        assertEquals("all", body(url, "ProxyType=Internal", "Authentication=NoAuthentication", "TrustAll=true"));
        // With neither setting the handshake fails before a response is read, so nothing needs to
        // be enqueued here or for the next call.
        assertThrows(SSLHandshakeException.class, () -> body(url, "ProxyType=Internal", "Authentication=NoAuthentication"));
        // A wrong trust-store password surfaces as a RuntimeException with a fixed message rather
        // than as a TLS failure.
        RuntimeException broken = assertThrows(RuntimeException.class, () -> body(url, "ProxyType=Internal",
                "Authentication=NoAuthentication", "TrustStoreLocation=truststore.p12", "TrustStorePassword=wrong"));
        assertEquals("Truststore error", broken.getMessage());
    }

    @Test
    public void anOverrideWinsOverTheDestinationsProperty() throws Exception {
        destinations.write("backend", "URL=" + server.url("/api"), "ProxyType=Internal", "Authentication=BasicAuthentication",
                "User=alice", "Password=secret", "XForward=DISABLE");
        server.enqueue(new MockResponse());
        // overrideProperty replaces one property by name and xForward sets the flag, each winning
        // over the file's User=alice and XForward=DISABLE; create takes the configuration the
        // provider returns.
        OkHttpDestination destination = OkHttpDestination.create(DestinationConfigurationProvider.newBuilder("backend")
                .overrideProperty("User", "carol").xForward(XForward.ENABLE).build().provide());
        destination.execute(destination.newRequest("x").build()).close();

        RecordedRequest request = server.takeRequest();
        // Only User was overridden, so the Password still comes from the destination.
        assertEquals(Credentials.basic("carol", "secret"), request.getHeader("Authorization"));
        assertEquals("/api/x", request.getHeader("X-Forwarded-Path"));
    }

    /**
     * Base64 of the UTF-8 bytes, the encoding the expected tokens above are given in.
     */
    private static String token(String claims) {
        return Base64.getEncoder().encodeToString(claims.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Rewrites "backend" with the given lines, calls "x" on it and returns the body; the caller
     * must enqueue the response, and with a URL ending "/api" the path sent is "/api/x".
     */
    private String body(String... properties) throws Exception {
        destinations.write("backend", properties);
        OkHttpDestination destination = OkHttpDestination.create("backend");
        try (Response response = destination.execute(destination.newRequest("x").build())) {
            return response.body().string();
        }
    }

    /**
     * Enqueues an empty response, calls through body and returns the request the server recorded;
     * takeRequest hands requests out in arrival order.
     */
    private RecordedRequest call(String... properties) throws Exception {
        server.enqueue(new MockResponse());
        body(properties);
        return server.takeRequest();
    }
}
