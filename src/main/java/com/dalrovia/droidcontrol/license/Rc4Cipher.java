/*
 * Symmetric string cipher. Each call builds a fresh RC4 state keyed from LicenseManager's payload
 * and XORs the data with its keystream. Because the keystream restarts identically each time,
 * encrypt and decrypt apply the same XOR, with Base64 on opposite sides.
 */
package com.dalrovia.droidcontrol.license;

import android.util.Base64;

import com.dalrovia.util.StringUtil;

public final class Rc4Cipher {

    public static final Companion Companion = new Companion();

    // RC4 key scheduling
    private Rc4Cipher() {
        byte[] empty = LicenseManager.INSTANCE.getEmptyPayload();
        for (int i = 0; i <= 255; ++i) {
            this.state[i] = (short) i;
        }

        int j = 0;
        for (int i = 0; i <= 255; ++i) {
            // The key byte is signed, but + binds tighter than &, so the whole sum is masked to
            // 0..255 before it indexes state.
            j = j + this.state[i] + empty[i % empty.length] & 0xff;
            this.swap(i, j);
        }
    }

    private final int[] state = new int[256];
    private int index;
    private int counter;

    private void swap(int i, int j) {
        int temp = this.state[i];
        this.state[i] = this.state[j];
        this.state[j] = temp;
    }

    /**
     * Standard RC4 output step. counter and index persist between calls, so bytes must be taken in
     * stream order.
     */
    public final int nextKeystreamByte() {
        counter = (counter + 1) & 0xff;
        index = (index + state[counter]) & 0xff;

        swap(counter, index);
        return state[(state[counter] + state[index]) & 0xff];
    }

    public static final class Companion {

        private Companion() {
        }

        private static void xorWith(byte[] bytes, Rc4Cipher cipher) {
            int length = bytes.length;

            for (int i = 0; i < length; ++i) {
                bytes[i] = (byte) (bytes[i] ^ (byte) cipher.nextKeystreamByte());
            }

        }

        public static String decrypt(String str) {
            byte[] bytes = Base64.decode(str, 0);
            xorWith(bytes, new Rc4Cipher());
            String result = StringUtil.decodeUtf8(bytes);
            return result;
        }

        public static String encrypt(String str) {
            byte[] bytes = StringUtil.encodeUtf8(str);
            xorWith(bytes, new Rc4Cipher());
            // Flag 2 is Base64.NO_WRAP, giving a single line without line breaks.
            String result = Base64.encodeToString(bytes, 2);
            return result;
        }
    }
}
