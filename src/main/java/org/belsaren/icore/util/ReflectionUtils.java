package org.belsaren.icore.util;

/**
 * Reflection error handling.
 */
public abstract class ReflectionUtils {

	/**
	 * Never returns normally: a RuntimeException is rethrown as it is, any other exception is
	 * rethrown as the cause of an IllegalStateException.
	 */
	public static void handleReflectionException(Exception ex) {
		if (ex instanceof RuntimeException) {
			throw (RuntimeException) ex;
		}
		throw new IllegalStateException(ex);
	}
}
