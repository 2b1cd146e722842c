package org.belsaren.icore.util;

/**
 * Argument checks that throw IllegalArgumentException with the given message.
 */
public abstract class Assert {

	/**
	 * Fails when the object is null.
	 */
	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Fails when the text is null or empty.
	 */
	public static void hasLength(String text, String message) {
		if (text == null || text.length() == 0) {
			throw new IllegalArgumentException(message);
		}
	}
}
