/*
 * Throws an AssertionError carrying the given message whenever the checked condition is false.
 */
package ru.dalvilix.safephotolite.base;

public class Assert {
	public static void that(boolean condition, String message) {
		if (!condition) throw new AssertionError(message);
	}
}
