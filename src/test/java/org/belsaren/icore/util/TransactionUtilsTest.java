/*
 * Checks the form of TransactionUtils output: generateID must give 32 upper-case hex characters
 * that differ between two calls, and main must print only digits.
 */
package org.belsaren.icore.util;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TransactionUtilsTest {

	@Test
	public void generateIDGivesDistinctUppercaseHex() {
		String id = TransactionUtils.generateID();
		assertTrue(id, id.matches("[0-9A-F]{32}"));
		assertNotEquals(id, TransactionUtils.generateID());
	}

	@Test
	public void mainPrintsMilliseconds() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is captured for main and restored in finally, so later tests print
		// normally.
		System.setOut(new PrintStream(buf, true));
		try {
			TransactionUtils.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = buf.toString().trim();
		assertTrue(out, out.matches("\\d+"));
	}
}
