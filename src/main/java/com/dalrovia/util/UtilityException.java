package com.dalrovia.util;

/**
 * Used to wrap problems with utility methods.
 */
public class UtilityException extends Exception
{
	/**
	 * Checked exception, so callers must catch or declare it; carries a message only.
	 */
	public UtilityException(String msg)
	{
		super(msg);
	}
}
