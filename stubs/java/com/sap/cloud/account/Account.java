/*
 * Stand-in for the cloud platform's API, which cannot be had here: only the members this library calls.
 */
package com.sap.cloud.account;

public interface Account {
    String getId();
}
