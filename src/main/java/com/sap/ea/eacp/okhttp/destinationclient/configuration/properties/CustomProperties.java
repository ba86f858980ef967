/*
 * Holds the custom property keys read by DestinationReader for read timeout and proxy bypass.
 */
package com.sap.ea.eacp.okhttp.destinationclient.configuration.properties;

public class CustomProperties {

    private CustomProperties() {

    }

    public static final String READ_TIMEOUT = "okhttp.readTimeout";

    public static final String IGNORE_PROXY = "okhttp.ignoreProxy";

}
