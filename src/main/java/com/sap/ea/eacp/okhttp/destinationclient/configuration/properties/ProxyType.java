package com.sap.ea.eacp.okhttp.destinationclient.configuration.properties;

/**
 * A proxy type given by the destination property key "ProxyType".
 */
public enum ProxyType {
    /**
     * Constant names must match the ProxyType property exactly, because they are resolved with
     * valueOf.
     */
    Internal,
    Internet,
    OnPremise
}
