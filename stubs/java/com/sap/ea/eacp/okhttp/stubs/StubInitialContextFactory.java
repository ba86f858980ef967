/*
 * Stand-in for the cloud platform's runtime JNDI, which cannot be had here. Chosen by jndi.properties, it
 * answers the names the library looks up when a caller hands in none of its own: the connectivity
 * configuration reads destination files, the authentication header provider is a plain stand-in for the
 * sign-in service, and the tenant context's account id is read from the system property "stub.account" at
 * each call.
 */
package com.sap.ea.eacp.okhttp.stubs;

import com.sap.cloud.account.TenantContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class StubInitialContextFactory implements InitialContextFactory {

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        return new InitialContext(true) {
            @Override
            public Object lookup(String name) throws NamingException {
                switch (name) {
                    case "java:comp/env/connectivityConfiguration":
                        return new FileConnectivityConfiguration();
                    case "java:comp/env/authHeaderProvider":
                        return new StubAuthenticationHeaderProvider();
                    case "java:comp/env/TenantContext":
                        // tenant -> account -> id
                        return (TenantContext) () -> () -> () -> System.getProperty("stub.account");
                    default:
                        throw new NameNotFoundException(name);
                }
            }
        };
    }
}
