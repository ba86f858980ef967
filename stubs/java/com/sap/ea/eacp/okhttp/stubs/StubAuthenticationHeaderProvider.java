/*
 * Stand-in for the cloud platform's authentication header provider, a sign-in service that cannot be had
 * here. It signs nothing: each header carries, Base64-encoded, the current user and what the call names, so
 * a server can tell whom and what a header was made for.
 */
package com.sap.ea.eacp.okhttp.stubs;

import com.sap.core.connectivity.api.authentication.AuthenticationHeader;
import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;
import com.sap.security.um.service.UserManagementAccessor;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

class StubAuthenticationHeaderProvider implements AuthenticationHeaderProvider {

    @Override
    public AuthenticationHeader getApptoAppSSOHeader(String url, DestinationConfiguration destinationConfiguration) {
        return header("Authorization", "SAML2.0 " + token(url));
    }

    @Override
    public AuthenticationHeader getSAPAssertionHeader(DestinationConfiguration destinationConfiguration) {
        return header("MYSAPSSO2", token(destinationConfiguration.getProperty("Name")));
    }

    @Override
    public List<AuthenticationHeader> getOAuth2SAMLBearerAssertionHeaders(DestinationConfiguration destinationConfiguration) {
        return Collections.singletonList(header("Authorization", "Bearer " + token(destinationConfiguration.getProperty("Name"))));
    }

    @Override
    public AuthenticationHeader getPrincipalPropagationHeader() {
        return header("SAP-Connectivity-Authentication", "Bearer " + token("principal"));
    }

    private static String token(String audience) {
        try {
            User user = UserManagementAccessor.getUserProvider().getCurrentUser();
            if (user == null) {
                throw new IllegalStateException("No user is signed in");
            }
            String claims = user.getName() + "@" + audience;
            return Base64.getEncoder().encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        } catch (PersistenceException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AuthenticationHeader header(String name, String value) {
        return new AuthenticationHeader() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getValue() {
                return value;
            }
        };
    }
}
