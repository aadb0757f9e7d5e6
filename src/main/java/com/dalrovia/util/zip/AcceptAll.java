/*
 * Supplies a path check that accepts every path, backing PathFilter.ACCEPT_ALL.
 */
package com.dalrovia.util.zip;

public final class AcceptAll
{
    /**
     * The argument is never read, so even null returns true.
     */
    public static boolean accept(String path)
    { return true; }

}
