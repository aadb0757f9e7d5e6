/*
 * Singleton whose applyStrictMode entry point is empty, so calling it changes no thread or VM
 * policy.
 */
package com.dalrovia.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StrictModeUtil
{
    private StrictModeUtil() { }

    /**
     * Sole instance; the private constructor prevents others.
     */
    public static final StrictModeUtil INSTANCE = new StrictModeUtil();

    private static final Logger logger = LoggerFactory.getLogger("StrictModeUtil");

    /**
     * Currently performs no action.
     */
    public final void applyStrictMode()
    {
    }
}
