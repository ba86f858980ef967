package com.sap.ea.eacp.okhttp.util;

import okhttp3.HttpUrl;

public class HttpsUrlConverter {
	/**
	 * Only the scheme changes. Host, path and query are copied unchanged.
	 */
	public static HttpUrl toHttp(HttpUrl uri) {
		// keep the original port instead of falling back to the http default
		return uri.newBuilder().port(uri.port()).scheme("http").build();
	}
}
