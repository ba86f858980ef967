package com.sap.ea.eacp.okhttp.destinationclient.configuration;

import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;

/**
 * Shared settings the {@link DestinationConfigurationFactory} puts into the clients it builds.
 */
final class ConfigurationTemplates {

    /** Trusts every certificate, for destinations with TrustAll=true. */
    static final X509TrustManager IGNORE_SSL_TRUST_MANAGER = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        // Returning without throwing accepts the chain, whatever certificates or auth type it
        // holds.
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The interface asks for a non-null array; an empty one names no issuer, and the trust
            // decision is left to the two checks above.
            return new X509Certificate[0];
        }
    };

    /** Keeps no idle connection, so no connection is used twice. */
    static final ConnectionPool DISABLED_CONNECTION_POOL = new ConnectionPool(0, 1, TimeUnit.MILLISECONDS);

    /**
     * Holds only shared constants and is never instantiated.
     */
    private ConfigurationTemplates() {
    }
}
