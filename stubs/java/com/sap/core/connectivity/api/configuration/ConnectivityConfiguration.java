/*
 * Stand-in for the cloud platform's API, which cannot be had here: only the members this library calls.
 */
package com.sap.core.connectivity.api.configuration;

public interface ConnectivityConfiguration {
    DestinationConfiguration getConfiguration(String destinationName);
}
