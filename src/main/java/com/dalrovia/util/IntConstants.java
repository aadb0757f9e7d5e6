package com.dalrovia.util;

/**
 * Contains {@code int} constants.
 *
 */
public class IntConstants {
    /**
     * Assigned in a static block, so it is not a compile-time constant and is not inlined into
     * callers.
     */
    public static final int ONE;

    static {
        ONE = 1;
    }
}
