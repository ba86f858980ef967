package com.sap.ea.eacp.okhttp.destinationclient.configuration.properties;

/**
 * An authentication type given by the destination property key "Authentication".
 */
public enum AuthenticationType {
    /**
     * Constant names are the accepted property values, because they are resolved with the
     * case-sensitive valueOf.
     */
    AppToAppSSO,
    BasicAuthentication,
    ClientCertificateAuthentication,
    NoAuthentication,
    OAuth2SAMLBearerAssertion,
    PrincipalPropagation,
    SAPAssertionSSO,
}
