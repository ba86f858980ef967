/*
 * Stand-in for the cloud platform's API, which cannot be had here: only the members this library calls.
 */
package com.sap.core.connectivity.api.authentication;

public interface AuthenticationHeader {
    String getName();

    String getValue();
}
