/*
 * Hands out a DestinationConfiguration per CookieId so that each id talks to the destination
 * through its own OkHttpCookieJar. Each provide call first refreshes the shared base configuration
 * through the caching delegate, then takes an id from the id supplier and returns a cached wrapper
 * whose client carries that id's jar. The id supplier is either the one passed in or one chosen
 * from the destination's Authentication property. An interceptor on every wrapped client paces a
 * background cleanup of cookies, jars and wrappers. All changes to the shared fields are made
 * under one lock.
 */
package com.sap.ea.eacp.okhttp.destinationclient.provider;

import com.sap.ea.eacp.okhttp.destinationclient.configuration.DestinationConfiguration;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.DestinationConfigurationFactory;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.AuthenticationType;
import com.sap.ea.eacp.okhttp.destinationclient.cookies.CookieId;
import com.sap.ea.eacp.okhttp.destinationclient.cookies.CookieIdSuppliers;
import com.sap.ea.eacp.okhttp.destinationclient.cookies.OkHttpCookieJar;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.servlet.http.HttpSession;

import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CookieDestinationConfigurationProvider implements DestinationConfigurationProvider {
	private static final Logger LOG = LoggerFactory.getLogger(CookieDestinationConfigurationProvider.class);

	private final Object lock;
	private long lastCleanup;
	private long cleanUpEvery;
	/**
	 * Zero turns off removal of cookies by stored age during cleanup; negative values are rejected
	 * by the constructor.
	 */
	private final long maxCookieAge;
	/**
	 * Zero turns off removal of whole jars that have gone unused; negative values are rejected by
	 * the constructor.
	 */
	private final long maxLastCookieAccessAge;
	private final int maxCookieJarSize;

	private final Supplier<HttpSession> sessionSupplier;
	private final CachingDestinationConfigurationProvider delegateProvider;
	/**
	 * Volatile because wrappers read it outside the lock, so they pick up headers, URL and
	 * properties from the latest base configuration.
	 */
	private volatile DestinationConfiguration configuration;
	private AuthenticationType authenticationType;

	private boolean hasCustomIdSupplier;
	/**
	 * Fixed when a custom supplier is given; otherwise it stays null until updateIdSupplier sees
	 * the first configuration.
	 */
	private Supplier<CookieId> idSupplier;
	private Map<CookieId, DestinationConfiguration> subConfigurations;
	/**
	 * Jars are kept apart from the wrappers, so clearing subConfigurations keeps the cookies and a
	 * rebuilt wrapper reuses the same jar for the same id.
	 */
	private Map<CookieId, OkHttpCookieJar> cookieJars;

	CookieDestinationConfigurationProvider(DestinationConfigurationFactory configurationFactory,
			long recreateAfter,
			long maxCookieAge,
			long lastAccessMax,
			int maxCookieJarSize,
			Supplier<CookieId> idSupplier,
			Supplier<HttpSession> sessionSupplier) {
		this.lock = new Object();
		this.lastCleanup = System.currentTimeMillis();
		// Evaluates to 300000 ms, the minimum gap between two cleanup runs.
		this.cleanUpEvery = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

		this.configuration = null;
		this.hasCustomIdSupplier = false;

		this.subConfigurations = new ConcurrentHashMap<>();
		this.cookieJars = new ConcurrentHashMap<>();

		this.delegateProvider = new CachingDestinationConfigurationProvider(configurationFactory, recreateAfter);
		this.sessionSupplier = sessionSupplier;
		
		if (maxCookieAge < 0) {
			throw new IllegalArgumentException("Max cookie age must be positive");
		}
		this.maxCookieAge = maxCookieAge;
		
		if (lastAccessMax < 0) {
			throw new IllegalArgumentException("Last access maximum must be positive");
		}
		this.maxLastCookieAccessAge = lastAccessMax;
		
		if (maxCookieJarSize <= 0) {
			throw new IllegalArgumentException("Max cookie jar size must be positive");
		}
		this.maxCookieJarSize = maxCookieJarSize;
		
		// A null supplier leaves the choice of cookie scope to the authentication type.
		if (idSupplier != null) {
			this.idSupplier = idSupplier;
			this.hasCustomIdSupplier = true;
		}

		triggerCleanupIfNecessary();
	}

	@Override
	public DestinationConfiguration provide() {
		// Must run before idSupplier.get, because on the first call this is what sets idSupplier.
		updateConfiguration();

		String destinationName = getDestinationName();
		CookieId cookieId = idSupplier.get();
		LOG.debug("[{}] Provide destination configuration for '{}'", destinationName, cookieId);

		// A wrapper is built once per id and reused until a configuration change or a cleanup
		// drops it.
		return subConfigurations.computeIfAbsent(cookieId, subConfigurationId -> {
			LOG.debug("[{}] Provide cookie jar for '{}'", destinationName, cookieId);
			CookieJar cookieJar = cookieJars.computeIfAbsent(cookieId, cookieJarId -> {
				LOG.debug("[{}] Creating cookie jar for '{}'", destinationName, cookieId);
				return new OkHttpCookieJar(maxCookieJarSize);
			});

			LOG.debug("[{}] Creating DestinationConfiguration for '{}'", destinationName, cookieId);
			// The client is derived from the base client as it is at this moment; later base
			// changes reach the wrapper only after it is rebuilt.
			OkHttpClient client = configuration.getClient().newBuilder()
					.cookieJar(cookieJar)
					.addInterceptor(chain -> {
						Request request = chain.request();
						Response response = chain.proceed(request);
						triggerCleanupIfNecessary();
						return response;
					})
					.build();
			return new DestinationConfiguration() {
				@Override
				public OkHttpClient getClient() {
					return client;
				}

				@Override
				public Headers getRequestHeader(HttpUrl url) {
					return CookieDestinationConfigurationProvider.this.configuration.getRequestHeader(url);
				}

				@Override
				public HttpUrl getUrl() {
					return CookieDestinationConfigurationProvider.this.configuration.getUrl();
				}

				@Override
				public Map<String, String> getProperties() {
					return CookieDestinationConfigurationProvider.this.configuration.getProperties();
				}
			};
		});
	}

	@Override
	public String getDestinationName() {
		return delegateProvider.getDestinationName();
	}

	private void updateConfiguration() {
		DestinationConfiguration configuration = delegateProvider.provide();
		// The caching delegate returns the same instance while the properties stay equal, so a
		// mismatch means the first call or changed properties.
		if (configuration.equals(this.configuration)) {
			return;
		}

		synchronized (lock) {
			if (configuration.equals(this.configuration)) {
				return;
			}
			LOG.info("[{}] Configuration change detected -> Clearing sub configurations", getDestinationName());

			// Set first, so a caller that sees the new configuration also sees its id supplier.
			updateIdSupplier(configuration);
			this.configuration = configuration;
			this.subConfigurations.clear();
		}

	}

	private void updateIdSupplier(DestinationConfiguration configuration) {
		if (hasCustomIdSupplier) {
			return;
		}

		// Enum valueOf throws if the Authentication property is missing or names no constant.
		AuthenticationType authenticationType = AuthenticationType.valueOf(configuration.getProperties().get("Authentication"));
		if (authenticationType.equals(this.authenticationType)) {
			return;
		}

		// The same monitor is already held when called from updateConfiguration; Java monitors are
		// reentrant, so this does not block.
		synchronized (lock) {
			if (authenticationType.equals(this.authenticationType)) {
				return;
			}
			LOG.info("[{}] Authentication type change detected -> Clearing sub configurations and cookie jars", getDestinationName());

			// Jars are dropped as well, because ids from the new scheme would never match the old
			// keys.
			this.subConfigurations.clear();
			this.cookieJars.clear();
			this.authenticationType = authenticationType;

			// the cookie jar scope depends on the authentication type
			switch (authenticationType) {
			case PrincipalPropagation:
			case SAPAssertionSSO:
			case AppToAppSSO:
			case ClientCertificateAuthentication:
				// Without a session supplier, jars are per user; with one, they are per session.
				if (sessionSupplier == null) {
					LOG.info("Using user scope cookie jar");
					idSupplier = CookieIdSuppliers.user();
				} else {
					LOG.info("Using session scope cookie jar");
					idSupplier = CookieIdSuppliers.session(sessionSupplier);
				}
				break;
			case BasicAuthentication: {
				String userName = configuration.getProperties().get("User");
				// Every call then returns the same id, built from the configured User property, so
				// the destination shares one jar.
				CookieId cookieId = new CookieId(userName);
				idSupplier = () -> cookieId;
				break;
			}
			default:
				// Every call gets the one shared key object, which gives a single jar per
				// provider.
				idSupplier = CookieIdSuppliers.none();
				break;
			}
		}
	}

	private void triggerCleanupIfNecessary() {
		long now = System.currentTimeMillis();

		if (!isCleanupNecessary(now)) {
			return;
		}

		synchronized (lock) {
			if (!isCleanupNecessary(now)) {
				return;
			}

			LOG.info("[{}] Triggering cookie cleanup", getDestinationName());
			CleanupExecutor.submit(new CleanUpRunnable());
			// Set under the lock before it is released, so a concurrent caller fails the second
			// check and submits no second run.
			lastCleanup = now;
		}
	}

	private boolean isCleanupNecessary(long now) {
		// The comparison is strict: with lastCleanup at 0, now = 300000 gives 0 > 0, which is
		// false, and 300001 triggers a run.
		return (now - cleanUpEvery) > lastCleanup;
	}

	private class CleanUpRunnable implements Runnable {

		@Override
		public void run() {
			String destinationName = getDestinationName();

			LOG.info("[{}] Starting cookie jar cleanup", destinationName);
			// With the default of four hours and now at 20,000,000 ms, jars last used before
			// 5,600,000 ms are removed.
			long minimumLastAccess = System.currentTimeMillis() - maxLastCookieAccessAge;
			int cookieCount = 0;
			int maxCookieCountOfJars = 0;

			Iterator<Map.Entry<CookieId, OkHttpCookieJar>> iter = cookieJars.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<CookieId, OkHttpCookieJar> entry = iter.next();
				CookieId cookieId = entry.getKey();

				OkHttpCookieJar cookieJar = entry.getValue();
				// first remove expired cookies
				cookieJar.removeExpired();
				// then remove cookies exceeding the max age
				if (maxCookieAge > 0) {
					cookieJar.removeOlderThan(maxCookieAge);
				}

				if (!cookieId.isValid()) {
					iter.remove();
					LOG.debug("[{}] Removed cookie jar for '{}' as the provided cookie id is no longer valid", destinationName, cookieId);
					continue;
				}

				// A jar's last access is set only by save and load, so a jar that has never been
				// used has 0 here and is removed when this check is enabled.
				if (maxLastCookieAccessAge > 0 && cookieJar.getLastAccess() < minimumLastAccess) {
					iter.remove();
					LOG.debug("[{}] Removed cookie jar for '{}' as it exceeds maximum age without access", destinationName, cookieId);
					continue;
				}

				int cookieCountOfJar = cookieJar.getCookieCount();
				cookieCount += cookieCountOfJar;
				maxCookieCountOfJars = Math.max(cookieCountOfJar, maxCookieCountOfJars);
			}
			// Drops wrappers whose jar was just removed, so the next provide for that id builds a
			// fresh jar and client.
			subConfigurations.keySet().retainAll(cookieJars.keySet());

			int cookieJarCount = cookieJars.size();
			if (LOG.isInfoEnabled()) {
				// Integer division: 7 cookies in 2 jars logs an average of 3; no jars logs 0.
				int avgCookieCountOfJars = cookieJarCount == 0 ? 0 : cookieCount / cookieJarCount;
				LOG.info("[{}] Post cookie cleanup: {} cookie jars, {} cookies, {} average cookies/jar, {} max cookies/jar",
						destinationName, cookieJarCount, cookieCount, avgCookieCountOfJars, maxCookieCountOfJars);
			}
		}
	}
}
