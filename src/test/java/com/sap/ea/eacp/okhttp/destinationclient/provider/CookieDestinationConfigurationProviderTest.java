/*
 * Checks which callers share cookies when a destination provider has cookies enabled. Each call
 * builds a new call factory from the same provider, so a cookie set in one answer reaches a later
 * call's Cookie header only when both calls pick the same jar in the provider. The jar is chosen
 * by the authentication type unless cookieJarPer or withSessionScope decides; jars are dropped
 * when the authentication type changes, and a cleanup task removes jars of invalid or idle ids.
 */
package com.sap.ea.eacp.okhttp.destinationclient.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sap.ea.eacp.okhttp.TestDestinations;
import com.sap.ea.eacp.okhttp.destinationclient.OkHttpDestinationCallFactory;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.Cookies;
import com.sap.ea.eacp.okhttp.destinationclient.cookies.CookieIdSuppliers;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.servlet.http.HttpSession;

import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;

public class CookieDestinationConfigurationProviderTest {
    @Rule
    public final TestDestinations destinations = new TestDestinations();
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void cookiesComeBackToTheSameCallerOnly() throws Exception {
        DestinationConfigurationProvider technicalUser = cookies("BasicAuthentication").build();
        // With a technical user (BasicAuthentication) alice and bob share one jar, so bob receives
        // alice's cookie.
        assertEquals("basic=1", setThenSentToOtherUser(technicalUser, "basic=1"));
        DestinationConfigurationProvider application = cookies("NoAuthentication").build();
        // NoAuthentication also keeps one jar for the whole application.
        assertEquals("app=1", setThenSentToOtherUser(application, "app=1"));
        DestinationConfigurationProvider perUser = cookies("AppToAppSSO").build();
        // AppToAppSSO keeps a jar per signed-in user, so bob sends nothing while alice, below,
        // gets hers back.
        assertNull(setThenSentToOtherUser(perUser, "sso=1"));
        System.setProperty("stub.user", "alice");
        assertEquals("sso=1", call(perUser, null));
        // cookieJarPer(none()) replaces the per-user choice with one shared jar.
        DestinationConfigurationProvider given = cookies("AppToAppSSO").cookieJarPer(CookieIdSuppliers.none()).build();
        assertEquals("given=1", setThenSentToOtherUser(given, "given=1"));

        HttpSession[] current = {session("one"), session("two")};
        // The session supplier reads current[0] on each call, so swapping that element switches
        // the caller's session.
        DestinationConfigurationProvider perSession = cookies("AppToAppSSO").withSessionScope(() -> current[0]).build();
        call(perSession, "session=1");
        assertEquals("session=1", call(perSession, null));
        current[0] = current[1];
        // Session "two" has its own, still empty jar.
        assertNull(call(perSession, null));

        // A jar size of 0 and negative ages are refused when the provider is built.
        assertThrows(IllegalArgumentException.class, () -> cookies("NoAuthentication").cookieJarMaxSize(0).build());
        assertThrows(IllegalArgumentException.class, () -> cookies("NoAuthentication").cookieMaxAge(TimeUnit.SECONDS, -1).build());
        assertThrows(IllegalArgumentException.class, () -> cookies("NoAuthentication").cookieJarMaxLastAccessAge(TimeUnit.SECONDS, -1).build());
    }

    @Test
    public void aNewAuthenticationTypeDropsTheCookieJars() throws Exception {
        System.setProperty("stub.user", "alice");
        // A 1 ms cache period makes the provider reread the rewritten destination after each 5 ms
        // sleep.
        DestinationConfigurationProvider provider = cookies("AppToAppSSO").cacheFor(TimeUnit.MILLISECONDS, 1).build();
        call(provider, "sso=1");
        destinations.write("backend", "URL=" + server.url("/"), "ProxyType=Internal", "Authentication=AppToAppSSO", "XForward=ENABLE");
        Thread.sleep(5);
        // Changing only XForward keeps the jars, so alice still gets sso=1 back.
        assertEquals("sso=1", call(provider, null));

        destinations.write("backend", "URL=" + server.url("/"), "ProxyType=Internal", "Authentication=SAPAssertionSSO");
        Thread.sleep(5);
        // Switching to another authentication type drops the jars.
        assertNull(call(provider, null));
    }

    @Test
    public void cleanupDropsJarsOfInvalidAndIdleIds() throws Exception {
        System.setProperty("stub.user", "alice");
        HttpSession valid = session("valid");
        HttpSession expired = session("expired");
        HttpSession[] current = {valid};
        DestinationConfigurationProvider provider = cookies("AppToAppSSO").withSessionScope(() -> current[0])
                .cookieJarMaxLastAccessAge(TimeUnit.MILLISECONDS, 200).build();
        call(provider, "valid=1");
        current[0] = expired;
        call(provider, "expired=1");
        // A last access at time 0 is far past the 60 s interval, so the expired session's id
        // becomes invalid.
        when(expired.getLastAccessedTime()).thenReturn(0L);

        cleanUp(provider);
        // Cleanup dropped the invalid id's jar; the expired session, still current, now sends no
        // cookie.
        assertNull(call(provider, null));
        current[0] = valid;
        assertEquals("valid=1", call(provider, null));

        // After 250 ms the valid jar has gone unused longer than the 200 ms allowed last-access
        // age, so the next cleanup drops it too.
        Thread.sleep(250);
        cleanUp(provider);
        assertNull(call(provider, null));
    }

    /** Runs the provider's cleanup now, where a call would submit it five minutes after the last one. */
    private static void cleanUp(DestinationConfigurationProvider provider) throws Exception {
        // The nested class is not visible here, so its constructor taking the provider is fetched
        // by name and opened with setAccessible.
        Constructor<?> cleanUp = Class.forName(CookieDestinationConfigurationProvider.class.getName() + "$CleanUpRunnable")
                .getDeclaredConstructor(CookieDestinationConfigurationProvider.class);
        cleanUp.setAccessible(true);
        ((Runnable) cleanUp.newInstance(provider)).run();
    }

    /**
     * A mocked session with a 60 s inactive interval, last accessed now, so its id starts valid.
     */
    private static HttpSession session(String id) {
        HttpSession session = mock(HttpSession.class);
        when(session.getId()).thenReturn(id);
        when(session.getMaxInactiveInterval()).thenReturn(60);
        when(session.getLastAccessedTime()).thenReturn(System.currentTimeMillis());
        return session;
    }

    /**
     * Every destination carries a technical User and Password, so only the authentication type
     * differs between cases; the returned builder can be configured further before build.
     */
    private DestinationConfigurationProvider.Builder cookies(String authentication) throws Exception {
        destinations.write("backend", "URL=" + server.url("/"), "ProxyType=Internal", "Authentication=" + authentication,
                "User=technical", "Password=secret");
        return DestinationConfigurationProvider.newBuilder("backend").cookies(Cookies.ENABLE);
    }

    /** Alice's call gets the cookie set, then Bob calls: gives the Cookie header Bob's call sent. */
    private String setThenSentToOtherUser(DestinationConfigurationProvider provider, String cookie) throws Exception {
        System.setProperty("stub.user", "alice");
        call(provider, cookie);
        System.setProperty("stub.user", "bob");
        return call(provider, null);
    }

    /** Calls the destination, the answer setting {@code setCookie} if given; gives the Cookie header sent. */
    private String call(DestinationConfigurationProvider provider, String setCookie) throws Exception {
        MockResponse response = new MockResponse();
        if (setCookie != null) {
            response.addHeader("Set-Cookie", setCookie);
        }
        server.enqueue(response);
        // A fresh factory for each call, so any cookie sent back comes from the provider's jars.
        OkHttpDestinationCallFactory factory = OkHttpDestinationCallFactory.create(provider);
        factory.newCall(new Request.Builder().url(factory.url()).build()).execute().close();
        return server.takeRequest().getHeader("Cookie");
    }
}
