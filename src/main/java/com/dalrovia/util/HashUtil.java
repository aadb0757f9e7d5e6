package com.dalrovia.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The HashUtil class collects hash functions which return their results as lowercase hex strings.
 *
 * Strings are encoded in the Charset UTF-8 before they are digested.
 *
 */
public class HashUtil
{
    /** Mapping half-byte to <code>char</code>. */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7'
            , '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', };

    /** Charset UTF-8. */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Returns string as byte array in the Charset UTF-8.
     *
     * @param data The string to encode.
     * @return The UTF-8 bytes of the string.
     */
    private static byte[] toUtf8Bytes(final String data)
    {
        try
        {
            // getBytes(String) declares a checked exception, but UTF-8 is always supported. The
            // catch only turns it into an unchecked one. A null string throws
            // NullPointerException.
            return data.getBytes(UTF8.name());
        } catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a new instance of <code>MessageDigest</code> implementing {@link MessageDigest} algorithm MD5.
     *
     * @return The requested <code>MessageDigest</code> implementing the MD5 algorithm.
     * @throws IllegalStateException If the algorithm is not available.
     */
    private static MessageDigest newMd5Digest()
    {
        try
        {
            // MessageDigest instances are not thread-safe, so a new one is created for every call
            // rather than shared.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a new instance of <code>MessageDigest</code> implementing {@link MessageDigest} algorithm SHA-1.
     *
     * @return The requested <code>MessageDigest</code> implementing the SHA-1 algorithm.
     * @throws IllegalStateException If the algorithm is not available.
     */
    private static MessageDigest newSha1Digest()
    {
        try
        {
            return MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the hash value as hex string.
     *
     * @param messageDigest The <code>MessageDigest</code> implementation for call.
     * @param utf8Data The data in UTF-8 Charset to digest.
     * @return The new digest as hex string.
     */
    private static String digestToHex(final MessageDigest messageDigest, final String utf8Data)
    {
        return toHex(messageDigest.digest(toUtf8Bytes(utf8Data)));
    }

    /**
     * Returns the MD5 hash value as byte array.
     *
     * @param data The byte array to process.
     * @return The MD5 hash value as byte array.
     */
    private static byte[] md5Bytes(final byte[] data)
    {
        return newMd5Digest().digest(data);
    }

    /**
     * Returns the MD5 hash value of given UTF-8 data as hex string.
     *
     * @param utf8Data The data in UTF-8 Charset to digest.
     * @return The MD5 hash value as hex string.
     * @see MessageDigest
     */
    private static String md5Of(final String utf8Data)
    {
        return digestToHex(newMd5Digest(), utf8Data);
    }

    /**
     * Returns the MD5 hash value of given data as hex string.
     *
     * @param data The data as a byte array to digest.
     * @return The MD5 hash value as hex string.
     * @see MessageDigest
     */
    public static String md5HexBytes(final byte[] data)
    {
        // The bytes are hashed as given, with no charset conversion, unlike md5Hex.
        return toHex(md5Bytes(data));
    }

    /**
     * Returns the SHA-1 hash value of given UTF-8 data as hex string.
     *
     * @param utf8Data The data in UTF-8 Charset to digest.
     * @return The digest as hex string.
     * @see MessageDigest
     */
    private static String sha1Of(final String utf8Data)
    {
        return digestToHex(newSha1Digest(), utf8Data);
    }

    /**
     * Transforms bytes to hex string.
     *
     * @param data The digest to convert into a hex string.
     * @return the hexadecimal representation.
     */
    public static String toHex(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (byte datum : data)
        {
            int b = datum & 0xFF; // NB: Avoid negative values.
            // Each byte yields exactly two characters, high half first. For example, -1 becomes
            // 255 and then "ff". MD5's 16 bytes give 32 characters and SHA-1's 20 give 40. An
            // empty array gives an empty string.
            sb.append(HEX_DIGITS[b >>> 4]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Returns the MD5 hash value of given UTF-8 data as hex string.
     *
     * @param utf8Data The data in UTF-8 Charset to digest.
     * @return The MD5 hash value as hex string.
     * @see MessageDigest
     */
    public static String md5Hex(final String utf8Data)
    {
        return md5Of(utf8Data);
    }

    /**
     * Returns the SHA-1 hash value of given UTF-8 data as hex string.
     *
     * @param utf8Data The data in UTF-8 Charset to digest.
     * @return The digest as hex string.
     * @see MessageDigest
     */
    public static String sha1Hex(final String utf8Data)
    {
        return sha1Of(utf8Data);
    }
}
