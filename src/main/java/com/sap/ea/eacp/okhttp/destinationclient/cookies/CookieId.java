package com.sap.ea.eacp.okhttp.destinationclient.cookies;

import java.util.Objects;

/**
 * Identifies a cookie jar: ids with equal keys share one jar.
 */
public class CookieId {
	/**
	 * May be null; equals and hashCode then treat two null keys as one jar.
	 */
	private final Object key;

	public CookieId(Object key) {
		this.key = key;
	}

	/**
	 * @return Whether the jar of this id is still needed; ids are valid unless a supplier says otherwise.
	 */
	public boolean isValid() {
		// This base id never expires; the method is not final, so other ids can end their jar.
		return true;
	}

	@Override
	public boolean equals(Object other) {
		// instanceof also admits subclasses, so ids of different kinds with the same key share a
		// jar.
		return other instanceof CookieId && Objects.equals(key, ((CookieId) other).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}

	@Override
	public String toString() {
		// Prints "null" for a null key.
		return String.valueOf(key);
	}
}
