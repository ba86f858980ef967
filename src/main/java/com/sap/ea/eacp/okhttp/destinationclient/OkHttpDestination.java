/*
 * Wraps one already resolved destination configuration and uses it to build requests against the
 * destination's base URL, attach the headers the configuration computes for each target URL, and
 * run them on the configuration's client. The configuration is fixed at creation. Both newRequest
 * variants funnel into the HttpUrl one, which rejects any URL whose host differs from the
 * destination's.
 */
package com.sap.ea.eacp.okhttp.destinationclient;

import com.sap.ea.eacp.okhttp.destinationclient.configuration.DestinationConfiguration;
import com.sap.ea.eacp.okhttp.destinationclient.provider.DestinationConfigurationProvider;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// TODO: Optional XForward provider & other metadata?
public class OkHttpDestination {
    private static final Logger LOG = LoggerFactory.getLogger(OkHttpDestination.class);
    private final DestinationConfiguration configuration;

    private OkHttpDestination(DestinationConfiguration configuration) {
        this.configuration = configuration;
    }

    public static OkHttpDestination create(DestinationConfiguration configuration) {
        return new OkHttpDestination(configuration);
    }

    public static OkHttpDestination create(String destination) {
        return create(DestinationConfigurationProvider.newBuilder(destination).build().provide());
    }

    public static OkHttpDestination create(String destination, OkHttpClient client) {
        return create(DestinationConfigurationProvider.newBuilder(destination).okHttpClient(client).build().provide());
    }

    public HttpUrl url() {
        return configuration.getUrl();
    }

    public OkHttpClient client() {
        return configuration.getClient();
    }

    public Request.Builder newRequest(String relativeUrl) {
        String cleanedDestinationUrl = url().toString().replaceFirst("/$", "");
        String cleanedRelativeUrl = relativeUrl.replaceFirst("^/", "");
        String url = cleanedDestinationUrl + "/" + cleanedRelativeUrl;
        return newRequest(url().newBuilder(url).build());
    }

    public Request.Builder newRequest(HttpUrl url) {
        checkIsSameHost(url);
        Headers headers = configuration.getRequestHeader(url);
        // headers() replaces the builder's whole header set, so callers must add their own headers
        // after this call.
        return new Request.Builder().url(url).headers(headers);
    }

    public Response execute(Request request) throws IOException {
        return client().newCall(request).execute();
    }

    private void checkIsSameHost(HttpUrl url) {
        // Only hosts are compared; a different scheme or port on the same host passes.
        if (!url.host().equals(url().host()))
            throw new IllegalArgumentException("Invalid URL provided as hostname doesn't match destination");
    }

}
