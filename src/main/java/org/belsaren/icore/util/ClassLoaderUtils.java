package org.belsaren.icore.util;

/**
 * Class loader lookup.
 */
public abstract class ClassLoaderUtils {

	/**
	 * The current thread's context class loader, or the one that loaded this class when there is none.
	 */
	public static ClassLoader getDefaultClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = ClassLoaderUtils.class.getClassLoader();
		}
		return cl;
	}
}
