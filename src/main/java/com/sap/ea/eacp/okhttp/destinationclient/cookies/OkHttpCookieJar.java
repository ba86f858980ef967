package com.sap.ea.eacp.okhttp.destinationclient.cookies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link CookieJar} implementation which keeps at most {@linkplain #maxCookieCount} cookies. Expired cookies are
 * removed before cookies are stored or loaded, cookies exceeding a given age can be removed through
 * {@linkplain #removeOlderThan(long)}.
 */
public class OkHttpCookieJar implements CookieJar {
	/**
	 * The cookie is the key; saving a cookie replaces a stored one with the same name, domain and
	 * path and restarts its stored time.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(OkHttpCookieJar.class);

	// Cookie vs time it was stored
	private ConcurrentHashMap<Cookie, Long> storage;
	/**
	 * Written by the client thread and read by the cleanup thread without synchronization.
	 */
	private long lastAccess;
	private final int maxCookieCount;

	public OkHttpCookieJar(int maxCookieCount) {
		this.storage = new ConcurrentHashMap<>();
		this.maxCookieCount = maxCookieCount;
	}

	public OkHttpCookieJar() {
		// Without a limit, pruning never removes anything.
		this(Integer.MAX_VALUE);
	}

	@Override
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		long now = System.currentTimeMillis();
		lastAccess = now;

		// Expired cookies are dropped first so they do not count against the size limit.
		removeExpired();
		cookies.forEach(cookie -> {
			storage.keySet().removeIf(stored -> stored.name().equals(cookie.name())
					&& stored.domain().equals(cookie.domain()) && stored.path().equals(cookie.path()));
			storage.put(cookie, now);
		});

		pruneCookieCount();
	}

	@Override
	public List<Cookie> loadForRequest(HttpUrl url) {
		lastAccess = System.currentTimeMillis();

		LOG.trace("Cookies in CookieJar: {}", storage);

		// first cleanup stored cookies
		removeExpired();

		List<Cookie> requestCookies = new ArrayList<>();
		storage.keySet().forEach(cookie -> {
			if (!cookie.matches(url)) {
				return;
			}

			requestCookies.add(cookie);
		});

		if (LOG.isDebugEnabled()) {
			String cookieNames = requestCookies.stream().map(Cookie::name).collect(Collectors.joining(", "));
			LOG.debug("Cookie names for {}: [{}]", url, cookieNames);
		}

		LOG.trace("Cookies for {}: {}", url, requestCookies);

		return requestCookies;
	}

	public void removeExpired() {
		long now = System.currentTimeMillis();
		// Relies on cookies without an explicit expiry having a far future expiresAt, so they are
		// never removed here.
		storage.keySet().removeIf(cookie -> cookie.expiresAt() < now);
	}

	public void removeOlderThan(long millis) {
		// Cutoff timestamp: any cookie stored before it is removed; with millis of one hour,
		// cookies stored more than an hour ago go.
		long cutoff = System.currentTimeMillis() - millis;
		Iterator<Map.Entry<Cookie, Long>> iter = storage.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Cookie, Long> item = iter.next();
			Long addedAt = item.getValue();
			if (addedAt < cutoff) {
				iter.remove();
				LOG.debug("Force removing cookie due to max age");
			}
		}
	}

	/**
	 * Keeps the {@linkplain #maxCookieCount} earliest stored cookies and removes all others.
	 */
	private void pruneCookieCount() {
		// A cheap check skips the sort in the common case where the jar is within its limit.
		if (storage.size() <= maxCookieCount) {
			return;
		}
		
		// A snapshot is sorted so removals from the live map do not disturb the stream; cookies
		// stored latest are the ones removed.
		Collection<Map.Entry<Cookie, Long>> prunedCookies = new ArrayList<>();
		prunedCookies.addAll(storage.entrySet());
		prunedCookies.stream()
				.sorted(Comparator.comparing(Map.Entry::getValue))
				.skip(maxCookieCount)
				.map(Map.Entry::getKey)
				.peek(c -> LOG.debug("Pruning cookie '{}'", c.name()))
				.forEach(storage::remove);
	}

	public int getCookieCount() {
		return storage.size();
	}

	public boolean isEmpty() {
		return storage.isEmpty();
	}

	public long getLastAccess() {
		return lastAccess;
	}

}
