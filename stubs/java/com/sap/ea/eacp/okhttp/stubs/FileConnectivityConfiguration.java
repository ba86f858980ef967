/*
 * Stand-in for the cloud platform's connectivity configuration, which cannot be had here. Destination NAME
 * is the properties file NAME in the folder named by the system property "stub.destinations" (default:
 * stubs/destinations), read at each call; an unknown name gives null. The trust store and key store are
 * loaded from the files named by the properties TrustStoreLocation and KeyStoreLocation, relative to that
 * folder, the trust store with the password TrustStorePassword, the key store with KeyStorePassword or,
 * without it, TrustStorePassword; where none is named they are null.
 */
package com.sap.ea.eacp.okhttp.stubs;

import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class FileConnectivityConfiguration implements ConnectivityConfiguration {

    @Override
    public DestinationConfiguration getConfiguration(String destinationName) {
        Path folder = Paths.get(System.getProperty("stub.destinations", "stubs/destinations"));
        Path file = folder.resolve(destinationName);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Map<String, String> properties = new HashMap<>();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Properties read = new Properties();
            read.load(reader);
            read.stringPropertyNames().forEach(key -> properties.put(key, read.getProperty(key)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read destination " + file, e);
        }
        properties.putIfAbsent("Name", destinationName);

        return new DestinationConfiguration() {
            @Override
            public String getProperty(String key) {
                return properties.get(key);
            }

            @Override
            public Map<String, String> getAllProperties() {
                return new HashMap<>(properties);
            }

            @Override
            public KeyStore getTrustStore() {
                return load("TrustStoreLocation", "TrustStorePassword");
            }

            @Override
            public KeyStore getKeyStore() {
                return load("KeyStoreLocation", "KeyStorePassword");
            }

            private KeyStore load(String locationProperty, String passwordProperty) {
                String location = properties.get(locationProperty);
                if (location == null) {
                    return null;
                }
                String password = properties.getOrDefault(passwordProperty, properties.get("TrustStorePassword"));
                try (InputStream in = Files.newInputStream(folder.resolve(location))) {
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(in, password == null ? null : password.toCharArray());
                    return keyStore;
                } catch (IOException | GeneralSecurityException e) {
                    throw new IllegalStateException("Cannot load " + location, e);
                }
            }
        };
    }
}
