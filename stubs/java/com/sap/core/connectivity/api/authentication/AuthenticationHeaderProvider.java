/*
 * Stand-in for the cloud platform's API, which cannot be had here: only the members this library calls.
 */
package com.sap.core.connectivity.api.authentication;

import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.util.List;

public interface AuthenticationHeaderProvider {
    AuthenticationHeader getApptoAppSSOHeader(String url, DestinationConfiguration destinationConfiguration);

    AuthenticationHeader getSAPAssertionHeader(DestinationConfiguration destinationConfiguration);

    List<AuthenticationHeader> getOAuth2SAMLBearerAssertionHeaders(DestinationConfiguration destinationConfiguration);

    AuthenticationHeader getPrincipalPropagationHeader();
}
