package com.sap.ea.eacp.okhttp.destinationclient.cookies;

import com.sap.security.um.service.UserManagementAccessor;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.UserProvider;

import java.util.function.Supplier;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the suppliers that decide which cookie jar a call uses; equal ids share one jar.
 */
public class CookieIdSuppliers {
	private static final Logger LOG = LoggerFactory.getLogger(CookieIdSuppliers.class);

	private static final Supplier<CookieId> NONE;
	private static final Supplier<CookieId> USER;

	static {
		// Resolved once when the class loads, so a failure here makes the class itself fail to
		// initialize.
		UserProvider userProvider = getDefaultUserProvider();
		// Each call reads the current user, so the id follows whichever user is active on the
		// calling thread.
		USER = () -> {
			try {
				String userName = userProvider.getCurrentUser().getName();
				return new CookieId(userName);
			} catch (PersistenceException e) {
				throw new RuntimeException(e);
			}
		};

		// A single private object as key means every call yields an equal id, so the whole
		// application shares one jar.
		Object key = new Object();
		NONE = () -> new CookieId(key);
	}

	/**
	 * Get a {@link CookieId} supplier which uses one cookie jar per application.
	 * 
	 * @return A {@link CookieId} supplier which uses a single cookie jar per application.
	 */
	public static Supplier<CookieId> none() {
		return NONE;
	}

	/**
	 * Get a {@link CookieId} supplier which uses one cookie jar per user, identified by the name of the current user.
	 * 
	 * @return A {@link CookieId} supplier which uses a cookie jar per user.
	 */
	public static Supplier<CookieId> user() {
		return USER;
	}

	/**
	 * Get a {@link CookieId} supplier which uses one cookie jar per session. The resulting id becomes invalid once the
	 * session exceeds its maximum inactive interval or can no longer be accessed.
	 * 
	 * @param sessionSupplier The supplier of the current session.
	 * @return A {@link CookieId} supplier which uses a cookie jar per session.
	 */
	public static Supplier<CookieId> session(Supplier<HttpSession> sessionSupplier) {
		return () -> {
			HttpSession session = sessionSupplier.get();
			String id = session.getId();
			return new CookieId(id) {
				@Override
				public boolean isValid() {
					try {
						// Seconds are converted to milliseconds with a long multiply; for example
						// 1800 seconds becomes 1800000 ms.
						long maxInactive = session.getMaxInactiveInterval() * 1000L;
						long lastAccess = session.getLastAccessedTime();
						long now = System.currentTimeMillis();

						return maxInactive <= 0 || (now - maxInactive) < lastAccess;
					} catch (Exception e) {
						return false;
					}
				}

				@Override
				public String toString() {
					int obfuscateMax = 5;
					// Masks at most the last five characters and always keeps at least five
					// visible; a 12 character id shows 7 and then "*****", a 7 character id shows
					// 5 and then "**".
					int obfuscateLength = Math.min(Math.max(id.length() - obfuscateMax, 0), obfuscateMax);
					String obfuscatedPlaceholder = new String(new char[obfuscateLength]).replace("\0", "*");
					return (id.substring(0, id.length() - obfuscateLength) + obfuscatedPlaceholder);
				}
			};
		};
	}

	private static UserProvider getDefaultUserProvider() {
		try {
			return UserManagementAccessor.getUserProvider();
		} catch (PersistenceException e) {
			throw new RuntimeException("Unable to instantiate default user provider", e);
		}
	}
}
