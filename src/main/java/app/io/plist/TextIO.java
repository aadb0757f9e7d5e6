package app.io.plist;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import lombok.SneakyThrows;

/**
 * Simple utility class for common io operations.
 */
public class TextIO {

	/**
	 * Chars not allowed in file names
	 */
	private static final char[] INVALID_CHARS = { '<', '>', ':', '"', '/',
			'\\', '|', '?', '*' };

	/**
	 * Read the text from the input stream as String, using the default charset.
	 *
	 * @param is the input stream to read
	 * @return the content
	 */
	public static String readText(InputStream is) {
		// readLines closes the reader, which also closes the given stream.
		return readLines(new InputStreamReader(is));
	}

	/**
	 * Read the lines from an input reader as string.
	 *
	 * @param reader the reader to read the lines from
	 * @return the string
	 */
	@SneakyThrows
	private static String readLines(Reader reader) {
		// Lines are joined with "\n" and no trailing newline, so "a\r\nb\n" reads as "a\nb" and an
		// empty stream as "". Through @SneakyThrows an IOException escapes unchecked.
		try (BufferedReader reader2 = new BufferedReader(reader)) {
			StringBuilder builder = new StringBuilder();
			String line = reader2.readLine();
			while (line != null) {
				builder.append(line);
				line = reader2.readLine();
				if (line != null) {
					builder.append("\n");
				}
			}
			return builder.toString();
		}
	}

	/**
	 * replace all chars not allowed in file names with '.'
	 *
	 * @param path the path to replace chars in
	 * @return the path with valid filename chars
	 */
	public static String replaceInvalidChars(String path) {
		// Each listed char becomes '.', e.g. "a:b/c" gives "a.b.c"; a null path fails here.
		for (char currentChar : INVALID_CHARS) {
			path = path.replace(currentChar, '.');
		}
		return path;
	}
}
