package com.sap.ea.eacp.okhttp.destinationclient.provider;

import com.sap.cloud.account.TenantContext;
import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.DestinationConfiguration;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.DestinationConfigurationFactory;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.ConnectionPooling;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.Cookies;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.XForward;
import com.sap.ea.eacp.okhttp.destinationclient.cookies.CookieId;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import okhttp3.OkHttpClient;

/**
 * Implementations are responsible for creating and providing the right {@link DestinationConfiguration}s. Without
 * cookies the configuration is cached, with cookies enabled cookie jars are managed in addition.
 */
public interface DestinationConfigurationProvider {
	DestinationConfiguration provide();

	String getDestinationName();

	/**
	 * Creates a {@link Builder} for the destination with the given name.
	 */
	static Builder newBuilder(String destinationName) {
		return new Builder(destinationName);
	}

	/**
	 * The {@link Builder} should be used as generic tool to instantiate any {@link DestinationConfigurationProvider} instance with the right
	 * options.
	 */
	static class Builder {
		/**
		 * 24 hours in milliseconds; the int product 86400000 fits before widening to long.
		 */
		public static final long DEFAULT_MAX_COOKIE_AGE = 24 * 60 * 60 * 1000;
		/**
		 * Four hours in milliseconds: 14400000.
		 */
		public static final long DEFAULT_MAX_LAST_ACCESS_AGE = 4 * 60 * 60 * 1000;
		public static final int DEFAULT_MAX_COOKIE_JAR_SIZE = 20;

		private final DestinationConfigurationFactory.Builder configurationFactoryBuilder;
		private long recreateAfter;

		private Cookies cookieMode;
		private long maxCookieAge;
		private long maxLastAccessAge;
		private int maxCookieJarSize;
		private Supplier<CookieId> cookieJarIdSupplier;
		private Supplier<HttpSession> sessionSupplier;

		private Builder(String destinationName) {
			// Five minutes; the caching provider rejects zero or negative values when build is
			// called.
			this.recreateAfter = TimeUnit.MINUTES.toMillis(5);
			this.cookieMode = Cookies.DEFAULT;
			this.maxCookieAge = DEFAULT_MAX_COOKIE_AGE;
			this.maxLastAccessAge = DEFAULT_MAX_LAST_ACCESS_AGE;
			this.maxCookieJarSize = DEFAULT_MAX_COOKIE_JAR_SIZE;
			this.configurationFactoryBuilder = DestinationConfigurationFactory.Builder.create(destinationName);
		}

		/**
		 * The {@linkplain OkHttpClient} which should be configured based on the destination properties.
		 * 
		 * @param client              The {@linkplain OkHttpClient} which provides the configuration like timeouts etc
		 *                            and the base which might be changed based on property values.
		 * @return The created builder.
		 */
		public Builder okHttpClient(OkHttpClient client) {
			configurationFactoryBuilder.okHttpClient(client);
			return this;
		}

		/**
		 * The {@linkplain ConnectivityConfiguration} which provides the destinations.
		 * 
		 * @param connectivityConfiguration       The {@linkplain ConnectivityConfiguration} which provides the
		 *                                        technical destination data.
		 * @return The created builder.
		 */
		public Builder connectivityConfiguration(ConnectivityConfiguration connectivityConfiguration) {
			configurationFactoryBuilder.connectivityConfiguration(connectivityConfiguration);
			return this;
		}

		/**
		 * The {@linkplain TenantContext} passed on to the configuration factory.
		 * 
		 * @param tenantContext       The {@linkplain TenantContext} to use.
		 * @return The created builder.
		 */
		public Builder tenantContext(TenantContext tenantContext) {
			configurationFactoryBuilder.tenantContext(tenantContext);
			return this;
		}

		/**
		 * The provider used to generate authentication headers.
		 *
		 * @param authHeaderProvider  The provider which is used to generate appropriate http headers.
		 * @return The created builder.
		 */
		public Builder authenticationHeaderProvider(AuthenticationHeaderProvider authHeaderProvider) {
			configurationFactoryBuilder.authenticationHeaderProvider(authHeaderProvider);
			return this;
		}

		/**
		 * The {@linkplain ConnectionPooling} setting passed on to the configuration factory.
		 * 
		 * @param setting              Whether {@link ConnectionPooling} should be enabled    
		 * @return The created builder.
		 */
		public Builder connectionPooling(ConnectionPooling setting) {
			configurationFactoryBuilder.connectionPooling(setting);
			return this;
		}

		/**
		 * The {@linkplain XForward} setting passed on to the configuration factory.
		 * 
		 * @param setting              Whether {@link XForward} should be enabled
		 * @return The created builder.
		 */
		public Builder xForward(XForward setting) {
			configurationFactoryBuilder.xForward(setting);
			return this;
		}

		/**
		 * The cookie handling can be configured through the {@linkplain Cookies} setting. Cookie jars are only managed
		 * when set to {@link Cookies#ENABLE}.
		 * 
		 * @param setting              Whether {@link Cookies} should be enabled
		 * @return The created builder.
		 */
		public Builder cookies(Cookies setting) {
			this.cookieMode = setting;
			return this;
		}

		/**
		 * Override a property even if set in the connectivity configuration.
		 * 
		 * @param property The name of the property.
		 * @param value    The value to use for the property.
		 * @return The created builder.
		 */
		public Builder overrideProperty(String property, String value) {
			configurationFactoryBuilder.overrideProperty(property, value);
			return this;
		}

		/**
		 * The duration a created {@linkplain DestinationConfiguration} is cached before it is recreated.
		 * 
		 * @param timeUnit              The unit of the value
		 * @param duration              The time before the destination properties can be updated.
		 * @return The created builder.
		 */
		public Builder cacheFor(TimeUnit timeUnit, long duration) {
			// Converting a negative duration fails later in the provider constructor, not here.
			this.recreateAfter = timeUnit.toMillis(duration);
			return this;
		}

		/**
		 * The duration individual cookies sitting in a consumers application cookie jar will be kept before they are deleted.
		 * 
		 * @param timeUnit              The unit of the following duration
		 * @param age                   The maximum age of cookies before they are deleted
		 * @return The created builder.
		 */
		public Builder cookieMaxAge(TimeUnit timeUnit, long age) {
			// Zero disables removal by age; a negative value fails in build when cookies are
			// enabled.
			this.maxCookieAge = timeUnit.toMillis(age);
			return this;
		}

		/**
		 * The maximum last access age for cookie jars. If that age exceeds the cookie jar is completely removed
		 * including all cookies.
		 * 
		 * @param timeUnit  The unit of the following value.
		 * @param age       The maximum time allowed without accessing the cookie jar.
		 * @return The created builder.
		 */
		public Builder cookieJarMaxLastAccessAge(TimeUnit timeUnit, long age) {
			// Zero keeps jars regardless of inactivity; negative fails in build when cookies are
			// enabled.
			this.maxLastAccessAge = timeUnit.toMillis(age);
			return this;
		}

		/**
		 * This is similar to {@link Builder#cookieMaxAge} but not time but number of cookies assigned to an identifier is limited.
		 * 
		 * @param maxCookieJarSize  The maximum number of cookies per cookie jar.
		 * @return The created builder.
		 */
		public Builder cookieJarMaxSize(int maxCookieJarSize) {
			// Must be positive; checked only when build creates a cookie enabled provider.
			this.maxCookieJarSize = maxCookieJarSize;
			return this;
		}

		/**
		 * The {@link CookieId} can be set explicitly instead of relying on one automatically set by the destination configuration provider.
		 * 
		 * @param cookieJarIdSupplier  Identifier for which a cookie jar should be created.
		 * @return The created builder.
		 */
		public Builder cookieJarPer(Supplier<CookieId> cookieJarIdSupplier) {
			// When set, this supplier is used for every request and the authentication type no
			// longer picks the scope.
			this.cookieJarIdSupplier = cookieJarIdSupplier;
			return this;
		}

		/**
		 * Uses session scoped cookie jars where the authentication type calls for per user cookie jars.
		 * 
		 * @param sessionSupplier  The supplier which provides the current session.
		 * @return The created builder.
		 */
		public Builder withSessionScope(Supplier<HttpSession> sessionSupplier) {
			this.sessionSupplier = sessionSupplier;
			return this;
		}

		/**
		 * Simple delegate for {@link Builder#withSessionScope(Supplier)} using the session of the given request.
		 * 
		 * @param request  The ServletRequest which contains the session
		 * @return The created builder.
		 */
		public Builder withSessionScope(HttpServletRequest request) {
			// getSession creates a session when none exists, and the request is captured, so this
			// only suits a provider used within that one request.
			this.sessionSupplier = request::getSession;
			return this;
		}

		/**
		 * Create computes a {@link DestinationConfigurationProvider} by creating the {@link DestinationConfigurationFactory} first.
		 * 
		 * @return The created provider.
		 */
		public DestinationConfigurationProvider build() {
			DestinationConfigurationFactory configurationFactory = configurationFactoryBuilder.build();
			// Cookie related settings are ignored, and not validated, unless cookies are ENABLE.
			return Cookies.ENABLE.equals(cookieMode)
					? new CookieDestinationConfigurationProvider(configurationFactory, recreateAfter, maxCookieAge, maxLastAccessAge,
							maxCookieJarSize, cookieJarIdSupplier, sessionSupplier)
					: new CachingDestinationConfigurationProvider(configurationFactory, recreateAfter);
		}
	}
}
