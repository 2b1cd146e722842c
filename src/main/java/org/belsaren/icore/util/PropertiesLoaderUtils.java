/*
 * Caches the merged contents of each properties resource found on the class path, and reloads it
 * when any matching file's modification time differs from the time recorded at its last load.
 * Reads go through getPropery under a read lock. When a change is detected, the read lock is
 * traded for the write lock, the check is repeated and the cache is refreshed, and the read lock
 * is retaken before the write lock is released. setPropertiesFields fills annotated fields of an
 * object from these cached values through getPropery.
 */
package org.belsaren.icore.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.beanutils.BeanUtils;
import org.belsaren.icore.annotation.PropertiesAnnotation;

public abstract class PropertiesLoaderUtils {
	/**
	 * Maps a resource name to the Properties merged from every URL the class loader returns for
	 * that name.
	 */
	private static Map<String, Properties> cacheMap = Collections.synchronizedMap(new HashMap<String, Properties>());
	/**
	 * Keyed by the URL's file part, holding the last-modified time seen when that URL was last
	 * loaded; isModified compares against it.
	 */
	private static Map<String, Long> fileModifiedMap = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * The read lock covers cache lookups and the write lock covers reloading, so readers never see
	 * a half-built entry.
	 */
	private static ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

	public static String getPropery(String key, String resourceName)
			throws IOException {
		// 添加读锁
		rwl.readLock().lock();
		try {
			if (isModified(resourceName, PropertiesLoaderUtils.class
					.getClassLoader())) {
				// 添加写锁
				rwl.readLock().unlock();
				// The read lock must be released first because ReentrantReadWriteLock does not let
				// a read holder upgrade to the write lock; without this the thread would deadlock.
				rwl.writeLock().lock();
				try {
					// Checked again because another thread may have reloaded the resource while
					// this one waited for the write lock.
					if (isModified(resourceName, PropertiesLoaderUtils.class.getClassLoader())) {
						Properties p = loadAllProperties(resourceName,
								PropertiesLoaderUtils.class.getClassLoader());
						cacheMap.put(resourceName, p);
					}
				} finally {
					// 在持有写锁的情况下，获得读锁。然后释放写锁。
					rwl.readLock().lock();
					rwl.writeLock().unlock();
				}
			}
			// Returns null when no matching resource defines the key.
			return cacheMap.get(resourceName).getProperty(key);
		} finally {
			rwl.readLock().unlock();
		}
	}

	private static boolean isModified(String resourceName, ClassLoader classLoader)
			throws IOException {
		// A resource not yet cached is loaded even when its file time reads 0 (absent, or in a jar).
		boolean flag = !cacheMap.containsKey(resourceName);
		Assert.notNull(resourceName, "Resource name must not be null");
		ClassLoader clToUse = classLoader;
		if (clToUse == null) {
			clToUse = ClassLoaderUtils.getDefaultClassLoader();
		}
		Enumeration<URL> urls = clToUse.getResources(resourceName);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			// The scheme-specific part is used as a file path; for a file: URL this is the path on
			// disk, and File.lastModified returns 0 when no such file exists.
			File f = new File(URI.create(url.toString()).getSchemeSpecificPart());
			long nm = f.lastModified();
			Long omm = fileModifiedMap.get(url.getFile());
			long om = omm == null ? 0L : omm.longValue();
			// One URL whose time differs from its recorded time is enough to force a reload; a
			// missing record counts as 0.
			if (nm != om) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private static Properties loadAllProperties(String resourceName,
			ClassLoader classLoader) throws IOException {
		Assert.notNull(resourceName, "Resource name must not be null");
		ClassLoader clToUse = classLoader;
		if (clToUse == null) {
			clToUse = ClassLoaderUtils.getDefaultClassLoader();
		}
		Properties properties = new Properties();
		// Each resource loads into the same Properties, so a key in a later URL overwrites the
		// same key from an earlier one, in class loader order.
		Enumeration<URL> urls = clToUse.getResources(resourceName);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			InputStream is = null;
			try {
				URLConnection con = url.openConnection();
				// Caching is turned off so that a changed file is read afresh.
				con.setUseCaches(false);
				is = con.getInputStream();
				properties.load(is);
				File f = new File(URI.create(url.toString()).getSchemeSpecificPart());
				fileModifiedMap.put(url.getFile(), f.lastModified());
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}
		return properties;
	}

	public static void setPropertiesFields(Object obj) {
		// Only fields declared on the object's own class are scanned; inherited fields are not.
		Class<? extends Object> claz = obj.getClass();
		Field[] fields = claz.getDeclaredFields();
		for (Field f : fields) {
			if (f.isAnnotationPresent(PropertiesAnnotation.class)) {
				PropertiesAnnotation annotation = f
						.getAnnotation(PropertiesAnnotation.class);
				String name = annotation.name();
				String resourceName = annotation.resource();
				Assert.hasLength(name, "Properties name must not be null");
				Assert.hasLength(resourceName,
						"Properties resourceName must not be null");
				try {
					if (f.isAccessible()) {
						// BeanUtils sets the bean property named like the field, converting the
						// string value to that property's type.
						BeanUtils.setProperty(obj, f.getName(), PropertiesLoaderUtils.getPropery(
										name, resourceName));
					} else {
						BeanUtils.setProperty(obj, f.getName(), PropertiesLoaderUtils.getPropery(
										name, resourceName));
					}
				} catch (Exception ex) {
					ReflectionUtils.handleReflectionException(ex);
				}
			}
		}

	}
}
