/*
 * Holds the standard destination property keys that DestinationReader looks up. Keys are matched
 * exactly, because the lookups are map gets, and the parsing of these values into enums is
 * case-sensitive.
 */
package com.sap.ea.eacp.okhttp.destinationclient.configuration.properties;

/**
 * Destination configuration property keys.
 */
public class Properties {

    private Properties() {

    }

    public static final String PROXY_TYPE = "ProxyType";

    public static final String TRUST_ALL = "TrustAll";

    public static final String TRUST_STORE_PASSWORD = "TrustStorePassword";

    public static final String URL = "URL";

    public static final String AUTHENTICATION = "Authentication";

    public static final String USER = "User";

    public static final String PASSWORD = "Password";
}
