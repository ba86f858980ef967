package com.sap.ea.eacp.okhttp.destinationclient.configuration.properties;

/**
 * Destination property values for key {@link XForward#PROPERTY_NAME}.
 *
 */
public enum XForward {
    /** Enable adding X-Forward headers. */
    ENABLE,
    /** Disable adding X-Forward headers. */
    DISABLE,
    /** The default value. */
    DEFAULT,
    ;
    /**
     * The key is the simple class name, "XForward". Renaming the enum changes the key.
     */
    public static final String PROPERTY_NAME = XForward.class.getSimpleName();
}
