/*
 * Standalone main that reads the millisecond clock and converts it to a decimal string.
 */
package com.valberel.util;

public class maintest {

	public static void main(String[] args) {
		long l = System.currentTimeMillis();
		String t = l+"";
	}

}
