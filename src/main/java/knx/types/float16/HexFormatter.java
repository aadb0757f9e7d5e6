package knx.types.float16;

/**
 * Hex text of bytes for KNX log and error messages: toHex without separators, format with a space
 * between bytes. The range variants take a start and an end index.
 */
public final class HexFormatter {
    private HexFormatter() {
    }

    public static String toHex(byte[] data) {
        return toHexRange(data, 0, data.length);
    }

    public static String toHex(byte[] data, int offset, int length) {
        return toHexRange(data, offset, offset + length);
    }

    public static String toHexRange(byte[] data, int from, int to) {
        return hex(data, from, to, "");
    }

    public static String format(byte[] data) {
        return formatRange(data, 0, data.length);
    }

    public static String formatRange(byte[] data, int from, int to) {
        return hex(data, from, to, " ");
    }

    private static String hex(byte[] data, int from, int to, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from) {
                builder.append(separator);
            }
            builder.append(String.format("%02x", data[i] & 0xff));
        }
        return builder.toString();
    }
}
