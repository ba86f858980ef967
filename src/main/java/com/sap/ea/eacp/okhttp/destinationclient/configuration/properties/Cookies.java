package com.sap.ea.eacp.okhttp.destinationclient.configuration.properties;

/**
 * Destination property values for key {@link Cookies#PROPERTY_NAME}.
 *
 */
public enum Cookies {
    /** The default value. */
    DEFAULT,
    PROVIDED,
    ENABLE,
    ;
    /**
     * The key is the simple class name, "Cookies". Values are matched after upper-casing.
     */
    public static final String PROPERTY_NAME = Cookies.class.getSimpleName();
}
