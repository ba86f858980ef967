/*
 * Adapts a destination to OkHttp's Call.Factory, so any code that takes a call factory sends its
 * requests through the destination. Unlike OkHttpDestination, it asks the provider for the
 * configuration on every newCall and every url() call. Each call checks the request's host, merges
 * the destination's headers into the request and hands the rebuilt request to the configuration's
 * client.
 */
package com.sap.ea.eacp.okhttp.destinationclient;

import com.sap.ea.eacp.okhttp.destinationclient.configuration.DestinationConfiguration;
import com.sap.ea.eacp.okhttp.destinationclient.provider.DestinationConfigurationProvider;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpDestinationCallFactory implements Call.Factory {
    private static final Logger LOG = LoggerFactory.getLogger(OkHttpDestinationCallFactory.class);
    private final DestinationConfigurationProvider configurationProvider;

    private OkHttpDestinationCallFactory(DestinationConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    public static OkHttpDestinationCallFactory create(DestinationConfigurationProvider configurationProvider) {
        return new OkHttpDestinationCallFactory(configurationProvider);
    }

    public static OkHttpDestinationCallFactory create(String destination) {
        return create(DestinationConfigurationProvider.newBuilder(destination).build());
    }

    public static OkHttpDestinationCallFactory create(String destination, OkHttpClient client) {
        return create(DestinationConfigurationProvider.newBuilder(destination).okHttpClient(client).build());
    }

    private void checkIsSameHost(HttpUrl url1, HttpUrl url2) {
        if (!url1.host().equals(url2.host()))
            throw new IllegalArgumentException("Invalid URL provided as hostname doesn't match destination");
    }


    public HttpUrl url() {
        return configurationProvider.provide().getUrl();
    }

    @Override
    public Call newCall(Request request) {
        DestinationConfiguration configuration = configurationProvider.provide();
        HttpUrl destinationUrl = configuration.getUrl();
        HttpUrl url = request.url();
        // Throws IllegalArgumentException when the request host differs from the destination host;
        // scheme and port are not compared.
        checkIsSameHost(url, destinationUrl); //FIXME really? now that this is a wrapper around calls, most of this requirement can't be enforced if raw calls are made anyway
        Headers requestHeader = configuration.getRequestHeader(url);

        Headers.Builder headersBuilder = request.headers().newBuilder();
        // Headers are appended, not replaced, so a name already on the request keeps its value and
        // also gains the destination's. names() yields each name once and get() returns its last
        // value, so a name the destination sends twice is added only once.
        for (String headerName : requestHeader.names()) {
            headersBuilder.add(headerName, requestHeader.get(headerName)); //TODO check requirements (overwriting? etc)
        }
        Request newRequest = request.newBuilder().headers(headersBuilder.build()).build();
        return configuration.getClient().newCall(newRequest);
    }
}
