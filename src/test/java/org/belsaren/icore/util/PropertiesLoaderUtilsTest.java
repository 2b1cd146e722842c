/*
 * Exercises PropertiesLoaderUtils against resource files on the test class path: reading one key
 * through getPropery, reloading when a file's modification time changes, reading while another
 * thread waits to reload, freeing locks after a failing call, and filling fields marked with
 * PropertiesAnnotation. The class under test keeps its state in static members, including the lock
 * read here through the field rwl. For that reason, each test sets its own later modification time
 * rather than relying on what earlier tests left. Reads in other threads go through
 * readInAnotherThread with a bounded get, so a stuck lock shows up as a timeout.
 */
package org.belsaren.icore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.belsaren.icore.annotation.PropertiesAnnotation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class PropertiesLoaderUtilsTest {

	/** A lock kept by a failed call makes later calls hang; this turns that into a failure. */
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/**
	 * Both marked fields are filled from test.properties, and count needs the text turned into an
	 * int; other has no annotation and must keep its initial value.
	 */
	public static class Config {
		@PropertiesAnnotation(resource = "test.properties", name = "name")
		private String name;
		@PropertiesAnnotation(resource = "test.properties", name = "count")
		private int count;
		private String other = "unchanged";

		public void setName(String name) {
			this.name = name;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	/**
	 * An empty key in the annotation is expected to make setPropertiesFields throw
	 * IllegalArgumentException.
	 */
	public static class EmptyName {
		@PropertiesAnnotation(resource = "test.properties", name = "")
		private String name;
	}

	/**
	 * Resolves a resource through the class loader of the class under test, so the test rewrites
	 * the same file that the code reads; for an absent resource getResource returns null and this
	 * throws NullPointerException.
	 */
	private static File file(String resource) throws Exception {
		return new File(PropertiesLoaderUtils.class.getClassLoader().getResource(resource).toURI());
	}

	@Test
	public void getProperyReadsAKeyAndReloadsOnlyAChangedFile() throws Exception {
		File f = file("reload.properties");
		// A time that no earlier call has recorded, so the first read loads the file.
		long time = f.lastModified() + 5000;
		// Writing the file changes its time, so the chosen time is set again after each write.
		Files.write(f.toPath(), "value=first".getBytes("ISO-8859-1"));
		f.setLastModified(time);
		assertEquals("first", PropertiesLoaderUtils.getPropery("value", "reload.properties"));
		assertNull(PropertiesLoaderUtils.getPropery("missing", "reload.properties"));

		// The content changes but the time stays the same, so the read must still give the first
		// value: a reload is triggered by the time, not by the content.
		Files.write(f.toPath(), "value=second".getBytes("ISO-8859-1"));
		f.setLastModified(time);
		assertEquals("first", PropertiesLoaderUtils.getPropery("value", "reload.properties"));

		f.setLastModified(time + 5000);
		assertEquals("second", PropertiesLoaderUtils.getPropery("value", "reload.properties"));
	}

	@Test
	public void getProperyReadsAnAbsentResourceAndAFolderNameWithASpace() throws Exception {
		// An absent resource gives null rather than an exception.
		assertNull(PropertiesLoaderUtils.getPropery("value", "absent.properties"));

		File dir = new File(file("test.properties").getParentFile(), "with space");
		dir.mkdirs();
		File f = new File(dir, "space.properties");
		Files.write(f.toPath(), "value=first".getBytes("ISO-8859-1"));
		// A fresh copy of the class whose class loader finds the resource in that folder.
		URL classes = PropertiesLoaderUtils.class.getProtectionDomain().getCodeSource().getLocation();
		// With a null parent the loader does not delegate to the application class path, so this
		// copy of the class has its own static state. Its resource lookup goes through a folder
		// URL whose space is encoded.
		ClassLoader loader = new URLClassLoader(new URL[] { classes, dir.toURI().toURL() }, null);
		Method get = loader.loadClass(PropertiesLoaderUtils.class.getName())
				.getMethod("getPropery", String.class, String.class);
		assertEquals("first", get.invoke(null, "value", "space.properties"));
		Files.write(f.toPath(), "value=second".getBytes("ISO-8859-1"));
		// A later time makes this separate copy reload as well.
		f.setLastModified(f.lastModified() + 5000);
		assertEquals("second", get.invoke(null, "value", "space.properties"));
	}

	@Test
	public void aChangedResourceIsReloadedWhileAnUnchangedOneIsRead() throws Exception {
		// This read records the current time of test.properties, so the read at the end of the try
		// block needs no reload.
		assertEquals("alpha", PropertiesLoaderUtils.getPropery("name", "test.properties"));
		File f = file("reload.properties");
		Files.write(f.toPath(), "value=third".getBytes("ISO-8859-1"));
		// A new time for reload.properties forces the other thread's read to wait for the write
		// lock.
		f.setLastModified(f.lastModified() + 10000);
		Field field = PropertiesLoaderUtils.class.getDeclaredField("rwl");
		field.setAccessible(true);
		ReentrantReadWriteLock rwl = (ReentrantReadWriteLock) field.get(null);
		// The read lock held here keeps the reloading thread waiting for the write lock.
		rwl.readLock().lock();
		FutureTask<String> task;
		try {
			task = readInAnotherThread("value", "reload.properties");
			// hasQueuedThreads turns true once the other thread is queued for the lock, so the
			// next assertion runs while a reload is pending.
			while (!rwl.hasQueuedThreads()) {
				Thread.sleep(10);
			}
			// A read of an unchanged resource must return while the writer is still waiting.
			assertEquals("alpha", PropertiesLoaderUtils.getPropery("name", "test.properties"));
		} finally {
			rwl.readLock().unlock();
		}
		// After the read lock is released, the waiting thread reloads and sees the new content.
		assertEquals("third", task.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void locksAreReleasedWhenACallThrows() throws Exception {
		try {
			// A null resource is rejected with IllegalArgumentException.
			PropertiesLoaderUtils.getPropery("x", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// A read that must take the write lock finishes only if the failed call released every
		// lock it held.
		assertEquals("alpha", readInAnotherThread());

		// Properties.load fails on the bad escape while the write lock is held.
		try {
			PropertiesLoaderUtils.getPropery("x", "bad.properties");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("alpha", readInAnotherThread());
	}

	/** Reads test.properties after giving it a new time, so that the write lock must be taken. */
	private static String readInAnotherThread() throws Exception {
		File f = file("test.properties");
		f.setLastModified(f.lastModified() + 5000);
		// The five-second bound fails a stuck read well before the twenty-second rule.
		return readInAnotherThread("name", "test.properties").get(5, TimeUnit.SECONDS);
	}

	/**
	 * Runs getPropery on a daemon thread, so a thread left blocked on a lock does not keep the JVM
	 * alive after the tests.
	 */
	private static FutureTask<String> readInAnotherThread(final String key, final String resource) {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				return PropertiesLoaderUtils.getPropery(key, resource);
			}
		});
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		return task;
	}

	@Test
	public void setPropertiesFieldsSetsOnlyMarkedFields() {
		Config c = new Config();
		// The marked fields are private, so the call has to set them by reflection.
		PropertiesLoaderUtils.setPropertiesFields(c);
		assertEquals("alpha", c.name);
		assertEquals(42, c.count);
		assertEquals("unchanged", c.other);

		try {
			PropertiesLoaderUtils.setPropertiesFields(new EmptyName());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
