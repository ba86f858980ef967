package com.sap.ea.eacp.okhttp.destinationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sap.ea.eacp.okhttp.TestDestinations;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;

public class OkHttpDestinationTest {
    @Rule
    public final TestDestinations destinations = new TestDestinations();
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void callsTheNamedDestinationThroughTheDefaultLookups() throws Exception {
        destinations.write("backend", "URL=" + server.url("/api/"), "ProxyType=Internal",
                "Authentication=BasicAuthentication", "User=alice", "Password=secret");
        server.enqueue(new MockResponse().setBody("hello"));

        OkHttpDestination destination = OkHttpDestination.create("backend");
        try (Response response = destination.execute(destination.newRequest("/some/path").build())) {
            assertEquals("hello", response.body().string());
        }

        RecordedRequest request = server.takeRequest();
        assertEquals("/api/some/path", request.getPath());
        assertEquals(Credentials.basic("alice", "secret"), request.getHeader("Authorization"));
        assertThrows(IllegalArgumentException.class, () -> destination.newRequest(HttpUrl.get("http://other.test/api/")));
    }
}
