package com.dalrovia.util;

import java.util.Arrays;

/**
 * Static methods for printing literals for simple types like strings and byte arrays.
 *
 */
public final class Literals {

  //------------------------------------
  // Bytes

  /**
   * Returns an encoded string literal for the given byte array.
   * An empty byte array creates the {@code "$$"} literal. Bytes are written in hex,
   * adjacent and without added separators.
   *
   * @param bytes A byte array.
   * @return A string literal representing the bytes.
   */
  public static String encodeBytes(byte... bytes) {
    // A null array maps to a null literal, mirroring decodeBytes.
    if (bytes == null) {
      return null;
    }
    int length = bytes.length;
    if (length == 0) {
      return "$$";
    }
    // Two hex digits per byte plus the two '$' delimiters, e.g. {0x0A, (byte) 0xFF} gives
    // "$0AFF$", 6 chars.
    StringBuilder buffer = new StringBuilder(length * 2 + 2);
    buffer.append('$');
    for (byte b : bytes) {
      // Masking stops sign extension: byte -1 would shift to -1 instead of 0xF.
      int ivalue = 0xFF & b;
      buffer.append(hexDigit(ivalue >> 4));
      buffer.append(hexDigit(ivalue & 0xF));
    }
    buffer.append('$');
    return buffer.toString();
  }

  /**
   * Returns a byte array for an encoded byte array literal.
   *
   * @param literal A byte array literal, encoded.
   * @return A byte array, or {@code null} for a null literal.
   */
  public static byte[] decodeBytes(String literal) throws UtilityException {
    if (literal == null) {
      return null;
    }
    if (literal.length() >= 2
        && literal.charAt(0) == '$'
        && literal.charAt(literal.length() - 1) == '$') {
      // Assumes no whitespace; skipped whitespace leaves the array overallocated and it is trimmed
      // below. Accepts "$$" as an empty array, but a lone "$" fails the length check.
      int length = (literal.length() - 2) / 2;
      byte[] result = new byte[length];
      int resultIndex = 0;
      int end = literal.length() - 1;
      // Hex digits may be upper or lower case. Whitespace is skipped only between pairs, never
      // inside a pair.
      for (int stringIndex = 1; stringIndex < end; stringIndex++) {
        char c = literal.charAt(stringIndex);
        switch (c) {
          case ' ':
          case '\t':
          case '\n':
          case '\r':
            // Ignore whitespace between byte pairs.
            continue;

          default:     // Two hex digits form one byte.
            int high = hexValue(c);
            // The second digit is read without a bounds check against end, so an odd digit count
            // pairs the last digit with the closing '$' and hexValue throws.
            stringIndex++;
            result[resultIndex++] = (byte) (high << 4 | hexValue(literal.charAt(stringIndex)));
        }
      }
      if (length == resultIndex) {
        return result;
      }
      // Overallocated
      return Arrays.copyOf(result, resultIndex);
    }
    throw new UtilityException("Not a quoted byte array: " + literal);
  }

  //------------------------------------
  // Strings

  /**
   * Returns a quoted string literal for the given string value. The
   * string is wrapped in ASCII double quotes ({@code "}). Embedded
   * quotes are escaped with ASCII backslash character's ({@code \})
   * and backslashes themselves are escaped. C-style escape sequences
   * are used for non-printable characters like the newline ({@code
   * \n}). A null string is returned as {@code null}.
   *
   * @param value A string value.
   * @return A quoted string literal.
   */
  public static String quote(String value) {
    if (value == null) {
      return null;
    }
    int length = value.length();
    if (length == 0) {
      return "\"\"";
    }
    // Capacity is only an estimate; octal escapes take 4 chars and the builder grows as needed.
    StringBuilder buffer = new StringBuilder(length * 2);
    buffer.append('\"');
    for (int i = 0; i < length; ++i) {
      // Characters 0x7F and above are copied as they are; only quotes, backslash and chars below
      // 0x20 are escaped.
      appendEscapedChar(buffer, value.charAt(i));
    }
    buffer.append('\"');
    return buffer.toString();
  }


  /**
   * Returns a string for a quoted string literal. The quotes are stripped and escape sequences are converted to
   * characters.
   *
   * @param literal A quoted string literal.
   * @return A string.
   * @throws UtilityException when the literal is not quoted or contains an invalid escape sequence.
   */
  public static String unquote(String literal) throws UtilityException {
    if (literal == null) {
      return null;
    }
    int length = literal.length();
    // 0x22 is '"'. Only the outer quotes are checked; unescaped inner quotes are accepted.
    if (length >= 2
        && literal.charAt(0) == 0x22
        && literal.charAt(length - 1) == 0x22) {
      return unescape(literal.substring(1, length - 1));
    }
    throw new UtilityException("Not a quoted string: " + literal);
  }


  /**
   * Returns a string where C-style escape sequences have been decoded.
   *
   * @param value The string containing escape sequences.
   * @return A string with escape sequences removed.
   * @throws UtilityException on an invalid escape sequence.
   */
  static String unescape(String value) throws UtilityException {
    if (value == null) {
      return null;
    }
    if (value.length() == 0) {
      return value;
    }
    // Without any backslash the input instance itself is returned and no builder is allocated.
    int slash = value.indexOf('\\');
    if (slash == -1) {
      return value;
    }
    int length = value.length();
    StringBuilder buf = new StringBuilder(length);
    buf.append(value, 0, slash);
    int index = slash + 1;
    while (true) {
      // index always points just after a backslash; readEscape returns the index after the whole
      // sequence.
      int next = readEscape(buf, value, index);
      if (next == length) {
        return buf.toString();
      }

      // Append raw characters before the next escape sequence.
      slash = value.indexOf('\\', next);
      // No further escapes: the rest of the string is raw text.
      if (slash == -1) {
        return buf.append(value.substring(next)).toString();
      }
      else if (slash > next) {
        buf.append(value, next, slash);
      }
      index = slash + 1;
    }
  }

  /**
   * Appends a single escape sequence consisting of one or more characters to the given buffer. Returns the next index at
   * which to read in the string.
   *
   * @param buffer The buffer to append the decoded character to.
   * @param value The string being decoded.
   * @param i The index just after the backslash.
   * @return The next index.
   * @throws UtilityException when input ends or escape sequence is invalid.
   */
  private static int readEscape(StringBuilder buffer, String value, int i)
      throws UtilityException {
    int length = value.length();
    // A trailing single backslash has nothing to escape and is rejected.
    if (i == length) {
      throw new UtilityException("Backslash at end of string.");
    }
    char c1 = value.charAt(i++);
    switch (c1) {
      case 'b':
        buffer.append('\b');
        break;
      case 'f':
        buffer.append('\f');
        break;
      case 'n':
        buffer.append('\n');
        break;
      case 'r':
        buffer.append('\r');
        break;
      case 't':
        buffer.append('\t');
        break;
      case '\\':
        buffer.append('\\');
        break;
      // Single quote is accepted so the \' written by appendEscapedChar round-trips.
      case '\'':
        buffer.append('\'');
        break;
      case '\"':
        buffer.append('\"');
        break;
      default:
        if (c1 >= '0' && c1 <= '7') {
          // Read a one, two, or three digit octal escape
          // sequence.
          int octalValue = c1 - '0';
          // A leading 0-3 allows three digits (max \377 = 255), 4-7 only two (max \77 = 63), so
          // the value always fits a char.
          int limit = (c1 <= '3' ? 3 : 2);
          // Greedy but bounded: "\0123" decodes to char 10 followed by '3'.
          for (int k = 1; k < limit; ++k) {
            if (i == length) {
              break;
            }
            char c2 = value.charAt(i);
            if (c2 >= '0' && c2 <= '7') {
              octalValue = (octalValue * 8) + (c2 - '0');
              ++i;
            } else {
              break;
            }
          }
          buffer.append((char) octalValue);
        } else {
          throw new UtilityException("Invalid escape sequence \\" + c1);
        }
    }
    return i;
  }


  //------------------------------------
  // Helpers

  private static char hexDigit(int value) {
    // value must be 0..15; uppercase letters are produced.
    return (char) (value < 10 ? '0' + value : 'A' + (value - 10));
  }


  private static int hexValue(char c) throws UtilityException {
    if (c >= '0' && c <= '9') {
      return c - '0';
    } else if (c >= 'a' && c <= 'f') {
      return 10 + (c - 'a');
    } else if (c >= 'A' && c <= 'F') {
      return 10 + (c - 'A');
    } else {
      throw new UtilityException("Invalid hex char: " + c);
    }
  }


  private static char octalDigit(int value) {
    // Only the low 3 bits are used, so callers can pass shifted values unmasked.
    return (char) ('0' + (0x7 & value));
  }


  private static void appendEscapedChar(StringBuilder buf, char c) {
    // If the str contains special or control characters,
    // escape them using the C-style escape rules.
    switch (c) {
      case '\b':
        buf.append("\\b");
        return;
      case '\f':
        buf.append("\\f");
        return;
      case '\n':
        buf.append("\\n");
        return;
      case '\r':
        buf.append("\\r");
        return;
      case '\t':
        buf.append("\\t");
        return;
      case '\\':
        buf.append("\\\\");
        return;
      case '\"':
        buf.append("\\\"");
        return;
      case '\'':
        // Single quotes are escaped too, although the literal is wrapped in double quotes.
        buf.append("\\\'");
        return;
      default:
        if (c < 0x20) {
          // Non-printable character. Output as
          // octal, as per C string literals.
          buf.append('\\');
          // Always three octal digits, e.g. 0x1B is written as \033; readEscape reads it back
          // because the first digit is 0.
          buf.append(octalDigit(c >> 6));
          buf.append(octalDigit(c >> 3));
          buf.append(octalDigit(c));
          return;
        }
    }
    buf.append(c);
  }
}
