/*
 * Stand-in for the cloud platform's API, which cannot be had here: only the members this library calls.
 */
package com.sap.security.um.user;

public interface UserProvider {
    User getCurrentUser() throws PersistenceException;
}
