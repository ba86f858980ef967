/*
 * Describes a resolved destination: its client, base URL, raw properties and the headers to send
 * to a given request URL.
 */
package com.sap.ea.eacp.okhttp.destinationclient.configuration;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public interface DestinationConfiguration {
    OkHttpClient getClient();

    Headers getRequestHeader(HttpUrl url);

    HttpUrl getUrl();

    Map<String, String> getProperties();
}
