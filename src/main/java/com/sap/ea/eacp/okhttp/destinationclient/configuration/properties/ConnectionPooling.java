package com.sap.ea.eacp.okhttp.destinationclient.configuration.properties;

/**
 * Destination property values for key {@link ConnectionPooling#PROPERTY_NAME}.
 *
 */
public enum ConnectionPooling {
    DESTINATION,
    /** Disable connection pooling. */
    DISABLE,
    /** The default value. */
    DEFAULT,
    ;
    /**
     * The key is the simple class name, "ConnectionPooling". Values are matched after
     * upper-casing.
     */
    public static final String PROPERTY_NAME = ConnectionPooling.class.getSimpleName();
}
