/*
 * Stand-in for the cloud platform's API, which cannot be had here: only the members this library calls.
 */
package com.sap.core.connectivity.api.configuration;

import java.security.KeyStore;
import java.util.Map;

public interface DestinationConfiguration {
    String getProperty(String key);

    Map<String, String> getAllProperties();

    KeyStore getTrustStore();

    KeyStore getKeyStore();
}
