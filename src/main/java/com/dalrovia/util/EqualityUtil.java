package com.dalrovia.util;

/**
 * Provides helper methods to work with equality.
 */
public class EqualityUtil
{
	/**
	 * Null-safe equality: two nulls are equal; otherwise actual's equals method decides.
	 */
	public static boolean objectsEqual(Object actual, Object expected)
	{
		return (actual == null) ? expected == null : actual.equals(expected);
	}
}
