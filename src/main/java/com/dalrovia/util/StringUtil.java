/*
 * Joins strings with a delimiter and converts between strings and UTF-8 bytes.
 */
package com.dalrovia.util;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

public class StringUtil {
    /**
     * The delimiter goes only between items, so ["a", "b"] with "," gives "a,b", and an empty
     * collection gives "".
     */
    public static String join(Collection<String> strings, String delimiter) {
        StringBuilder buffer = new StringBuilder();
        boolean needsDelimiter = false;
        for (String string : strings) {
            if (needsDelimiter) {
                buffer.append(delimiter);
            }
            buffer.append(string);
            needsDelimiter = true;
        }
        return buffer.toString();
    }

    public static byte[] encodeUtf8(String s) {
        try {
            return s.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this checked exception is turned into an
            // unchecked one.
            throw new IllegalStateException(e.toString());
        }
    }

    public static String decodeUtf8(byte[] bytes) {
        try {
            return new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
