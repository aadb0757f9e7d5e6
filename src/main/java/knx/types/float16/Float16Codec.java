/*
 * Converts between doubles and a 16-bit float of sign bit, 4-bit exponent e and 11-bit
 * two's-complement mantissa m, valued 0.01 × m × 2^e, with 0x7fff meaning NaN.
 */
package knx.types.float16;

public class Float16Codec {
    /**
     * decode(0xf8, 0x00) gives m -2048 and e 15, so -671088.64; decode(0x7f, 0xfe) gives m 2046
     * and e 15, so 670433.28.
     */
    public static final float MIN_VALUE = Float16Codec.decode(0xf8, 0x00);
    public static final float MAX_VALUE = Float16Codec.decode(0x7f, 0xfe);
    private static String rangeErrorMessage(double v) {
        return "e>15 for " + v + " (0x" + Long.toHexString(Double.doubleToLongBits(v)) + ")";
    }

    public static int encode(double v) {
        if (Double.isNaN(v)) {
            return 0x7fff;
        } else if (v >= Float16Codec.MAX_VALUE) {
            return 0x7ffe;
        } else if (v <= Float16Codec.MIN_VALUE) {
            return 0xf800;
        } else {
            // Halves 100 × v until it fits the mantissa, counting e; for 30, 3000 halves once to
            // 1500, giving 0x0800 | 1500 = 0x0DDC.
            int e = 0;
            float result = (float) (100.0 * v);
            if (result >= 0) {
                while (result >= 2047.5) {
                    result /= 2f;
                    e++;
                }
                if (e > 15) {
                    throw new IllegalStateException(rangeErrorMessage(v));
                }
                return (e << 11) | Math.round(result);
            } else {
                while(result < -2048.5f) {
                    result /= 2f;
                    e++;
                }
                if (e > 15) {
                    throw new IllegalStateException(rangeErrorMessage(v));
                }
                // Only the low 11 mantissa bits sit under the sign bit; -1 gives -100, masked to
                // 0x79C, encoded as 0x879C.
                return 0x8000 | (e << 11) | (Math.round(result) & 0x07ff);
            }
        }
    }

    public static Float decode(int b1, int b2) {
        if (b1 == 0x7f && b2 == 0xff) {
            return Float.NaN;
        }
        // Sign-extends the 11-bit mantissa when its sign bit is set.
        int m = b2 | ((b1 & 0x07) << 8);
        boolean msb = (b1 & 0x80) != 0;
        if (msb) {
            m |= 0xfffff800;
        }
        int e = (b1 >>> 3) & 0x000f;
        return 0.01f * m * (1 << e);
    }
}
