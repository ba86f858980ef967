package com.sap.ea.eacp.okhttp.destinationclient.provider;

import com.sap.ea.eacp.okhttp.destinationclient.configuration.DestinationConfiguration;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.DestinationConfigurationFactory;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation ensures that the {@linkplain DestinationConfiguration} is only recreated after a configured
 * period. After that period the DestinationConfiguration is recreated and the result is only exchanged when the
 * properties of the previous {@linkplain DestinationConfiguration} have been changed.
 */
class CachingDestinationConfigurationProvider implements DestinationConfigurationProvider {
	/**
	 * Caches one configuration for a fixed period and keeps the old instance when the rebuilt one
	 * has equal properties, so callers comparing instances see no change.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(CachingDestinationConfigurationProvider.class);

	private final Object lock;
	private final DestinationConfigurationFactory configurationFactory;
	private final long recreateAfter;

	private DestinationConfiguration currentConfiguration;
	private long lastCreation;

	/**
	 * Main constructor for a CachingDestinationConfigurationProvider.
	 * 
	 * @param configurationFactory The configurationFactory that creates the DestinationConfigurations.
	 * @param recreateAfter        The amount of milliseconds configurations should be cached.
	 */
	CachingDestinationConfigurationProvider(DestinationConfigurationFactory configurationFactory, long recreateAfter) {
		this.lock = new Object();
		this.currentConfiguration = null;

		Objects.requireNonNull(configurationFactory, "DestinationConfigurationFactory must be provided");
		this.configurationFactory = configurationFactory;

		if (recreateAfter <= 0) {
			throw new IllegalArgumentException("Caching time must be positive");
		}
		this.recreateAfter = recreateAfter;

		// The clock starts at construction, but nothing is cached yet, so the first provide call
		// always creates a configuration.
		this.lastCreation = System.currentTimeMillis();
	}

	/**
	 * @see DestinationConfigurationProvider#provide().
	 */
	@Override
	public DestinationConfiguration provide() {
		long now = System.currentTimeMillis();

		// Fast path without the lock; the check is repeated under the lock so only one thread
		// rebuilds.
		if (isValidConfiguration(now)) {
			return currentConfiguration;
		}

		synchronized (lock) {
			if (isValidConfiguration(now)) {
				return currentConfiguration;
			}

			DestinationConfiguration newConfiguration = configurationFactory.create();
			boolean sameConfiguration = currentConfiguration != null
					&& currentConfiguration.getProperties().equals(newConfiguration.getProperties());
			// Keeping the old instance when properties are equal lets callers detect a change by
			// equals on the instance.
			if (sameConfiguration) {
				LOG.debug("[{}] Skipping exchange of destination configuration as properties are equal",
						getDestinationName());
			}

			this.currentConfiguration = sameConfiguration ? currentConfiguration : newConfiguration;
			// The period restarts even when the old instance is kept.
			this.lastCreation = now;

			return this.currentConfiguration;
		}
	}

	/**
	 * @see DestinationConfigurationProvider#getDestinationName().
	 */
	@Override
	public String getDestinationName() {
		return configurationFactory.getDestinationName();
	}

	private boolean isValidConfiguration(long now) {
		return currentConfiguration != null && (now - lastCreation) < recreateAfter;
	}

}
