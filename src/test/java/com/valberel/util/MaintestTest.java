/*
 * Passes when maintest.main, given no arguments, returns without throwing.
 */
package com.valberel.util;

import org.junit.Test;

public class MaintestTest {

	@Test
	public void mainRunsWithoutArguments() {
		maintest.main(new String[0]);
	}
}
