/*
 * Holds one process-wide OkHttpClient, lazily built by get() with a two-minute read timeout unless
 * set() installed one first.
 */
package com.sap.ea.eacp.okhttp.util;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class DefaultOkHttpClient {
	/**
	 * Volatile, so the unlocked first check in get() sees a fully built client.
	 */
	private static volatile OkHttpClient client;
	private static final Object LOCK = new Object();

	public static OkHttpClient get() {
		if (client == null) {
			synchronized (LOCK) {
				if (client == null) {
					client = new OkHttpClient.Builder().readTimeout(2, TimeUnit.MINUTES).build();
				}
			}
		}
		return client;
	}

	public static void set(OkHttpClient client) {
		synchronized (LOCK) {
			DefaultOkHttpClient.client = client;
		}
	}

	private DefaultOkHttpClient() {
	}

}
