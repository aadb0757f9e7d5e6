package com.dalrovia.util.fileio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Static utility methods for streams and readers.
 */
public class StreamUtils {

  private static final Charset UTF8 = Charset.forName("UTF-8");

  public static void copy(InputStream in, OutputStream out) throws IOException {
    copyAndClose(in, out, true, true);
  }

  public static void copyAndClose(
      InputStream is, OutputStream os, boolean closeIS, boolean closeOS)
      throws IOException {
    try {
      byte[] buffer = new byte[1024];
      int count;
      // read may return 0 without reaching the end; only a negative count stops the loop.
      while ((count = is.read(buffer)) >= 0) {
        os.write(buffer, 0, count);
      }
    } finally {
      // Input is closed first; the nested finally still closes the output if that throws.
      if (closeIS) {
        try {
          is.close();
        } finally {
          if (closeOS) {
            os.close();
          }
        }
      } else if (closeOS) {
        os.close();
      }
    }
  }

  public static void copyChars(Reader in, Writer out) throws IOException {
    try {
      char[] buffer = new char[512];
      int count;
      while ((count = in.read(buffer)) >= 0) {
        out.write(buffer, 0, count);
      }
    } finally {
      try {
        in.close();
      } finally {
        out.close();
      }
    }
  }

  /**
   * Always decodes in UTF8. A line may not exceed maxLen bytes in length
   * or an IOException is thrown. If there are no more bytes to be read,
   * it throws new EOFException. Input terminates with either LF or CRLF.
   *
   * @param in the stream to read from
   * @param maxLen the maximum line length in bytes
   * @throws IOException if the line is too long or the stream is already at its end.
   */
  public static String readLine(InputStream in, int maxLen) throws IOException {
    ArrayList<Byte> out = new ArrayList<Byte>();
    while (true) {
      int b = in.read();
      // An empty stream is an error, but a final line without LF is returned normally.
      if ((b == -1) && (out.size() == 0)) {
        throw new EOFException();
      }
      if ((b == -1) || (b == 10)) {
        // Found terminator.  Exit loop.
        break;
      }
      out.add((byte) b);
      // A line of exactly maxLen bytes passes; the CR of a CRLF line is counted too, e.g.
      // "abc\r\n" fails with maxLen 3.
      if (out.size() > maxLen) {
        // Exceeded max size
        throw new IOException("max line length exceeded");
      }
    }
    // Remove trailing CR.
    int lastIndex = out.size() - 1;
    if (lastIndex >= 0) {
      byte last = out.get(lastIndex);
      // Only a single CR right before the terminator is removed.
      if (last == 13) {
        out.remove(lastIndex);
      }
    }

    // Convert ArrayList<Byte> to byte[].
    byte[] bytes = new byte[out.size()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = out.get(i);
    }

    // Decoding waits for the whole line so multi-byte UTF-8 characters are never split.
    return new String(bytes, UTF8);
  }

}
