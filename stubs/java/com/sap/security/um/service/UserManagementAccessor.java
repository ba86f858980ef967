/*
 * Stand-in for the cloud platform's user management, which cannot be had here: only the members this
 * library calls. The current user's name is read from the system property "stub.user" at each call, so a
 * caller can switch users; without it no user is signed in and the current user is null.
 */
package com.sap.security.um.service;

import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.User;
import com.sap.security.um.user.UserProvider;

public final class UserManagementAccessor {

    private UserManagementAccessor() {
    }

    public static UserProvider getUserProvider() throws PersistenceException {
        return () -> {
            String name = System.getProperty("stub.user");
            return name == null ? null : (User) () -> name;
        };
    }
}
