package app.io.plist;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;

import l.b.b;
import l.b.c;
import l.b.d;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads an XML property list into nested dictionary and array containers.
 */
public class PlistParser {

	/**
	 * currentKey holds the pending dict key until the next value uses it; at most one of
	 * currentDict and currentArray is set at a time.
	 */
	private String currentKey;
	private d currentDict;
	private b currentArray;

	/**
	 * Open containers, innermost last; the root pushed for the plist tag stays at the bottom.
	 */
	private final ArrayList<Object> stack = new ArrayList<>();

	private PlistParser() {
		// empty
	}

	/**
	 * The current array takes no key; the current dict needs the key read just before, and each
	 * key is used once.
	 */
	private void store(Object value) throws c {
		if (currentArray != null) {
			if (currentKey != null) {
				throw new c("Unexpected key");
			}
			currentArray.n(value);
		} else if (currentDict != null) {
			if (currentKey == null) {
				throw new c("Missing key");
			}
			currentDict.B(currentKey, value);
			currentKey = null;
		} else {
			throw new c("Unexpected value " + value);
		}
	}

	private void handleStartTag(XmlPullParser pp, String tagName)
			throws c {
		if (tagName.equalsIgnoreCase("plist")) {
			// The plist tag opens a root container whose single entry, under "plist", is the
			// top-level item; a second top-level item fails with "Missing key".
			currentKey = "plist";
			pushContainer(new d());
		} else if (tagName.equalsIgnoreCase("key")) {
			// nextText consumes the text and the end tag, so handleEndTag never sees key, string,
			// integer, real or data.
			currentKey = pp.nextText();
		} else if (tagName.equalsIgnoreCase("dict")) {
			d container = new d();
			// Stored in the parent first, then pushed so its children go into it.
			store(container);
			pushContainer(container);
		} else if (tagName.equalsIgnoreCase("array")) {
			b container = new b();
			store(container);
			pushContainer(container);
		} else if (tagName.equalsIgnoreCase("string")) {
			store(pp.nextText());
		} else if (tagName.equalsIgnoreCase("integer")) {
			store(parseInteger(pp.nextText()));
		} else if (tagName.equalsIgnoreCase("real")) {
			store(parseReal(pp.nextText()));
		} else if (tagName.equalsIgnoreCase("data")) {
			store(parseData(pp.nextText()));
		} else if (tagName.equalsIgnoreCase("true")) {
			store(Boolean.TRUE);
		} else if (tagName.equalsIgnoreCase("false")) {
			store(Boolean.FALSE);
		} else {
			throw new c("Unexpected element: " + tagName);
		}
	}

	/**
	 * Only dict and array closings pop; the plist closing leaves the root on the stack.
	 */
	private void handleEndTag(String tagName) throws c {
		if (tagName.equalsIgnoreCase("dict")
				|| tagName.equalsIgnoreCase("array"))
			popContainer();
	}

	private static Object parseDocument(Reader reader)
			throws IOException, c {
		PlistParser handler = new PlistParser();
		try {
			handler.parseXml(reader);
			// Anything beyond the root means an unclosed dict or array.
			if (handler.stack.size() != 1) {
				throw new c("Invalid stack size");
			}
			return ((d) handler.stack.get(0)).b("plist");
		} catch (XmlPullParserException e) {
			// Parser errors are rethrown as c, keeping the original as cause.
			c ex = new c(e.toString());
			ex.initCause(e);
			throw ex;
		}
	}

	/**
	 * Parse a plist document whose top-level item is an array.
	 *
	 * @param reader from which to read the contents to parse
	 * @return the read array
	 * @throws IOException when any IO error occurs
	 * @throws c when the document cannot be parsed or the top level item is NOT an array
	 */
	public static b parseArray(Reader reader)
			throws IOException, c {
		Object result = parseDocument(reader);
		// Any top-level item other than an array is rejected.
		if (!(result instanceof b))
			throw new c("Top-level array expected");
		return (b) result;
	}

	private b parseData(String base64Data) throws c {
		byte[] bytes;
		try {
			bytes = com.dalrovia.util.Base64Util.decode(base64Data, 0);
		} catch (IllegalArgumentException e) {
			c ex = new c(
					"Error parsing base64 encoded data");
			ex.initCause(e);
			throw ex;
		}
		b data = new b();
		for (byte b : bytes) {
			// Masked so each byte is kept as 0 to 255, e.g. byte -1 as 255.
			data.m(b & 0xff);
		}
		return data;
	}

	private Object parseInteger(String s) throws c {
		try {
			// Values in int range become Integer and larger ones Long, e.g. "3000000000"; values
			// beyond long range fail.
			return Integer.parseInt(s);
		} catch (NumberFormatException ignore) {
			/* too large for an int, fall back to long */}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			c ex = new c(e.toString());
			throw ex;
		}
	}

	private Double parseReal(String s) throws c {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			c ex = new c(e.toString());
			throw ex;
		}
	}

	private void parseXml(Reader reader)
			throws IOException, c, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Namespaces are off, so tag names arrive as written and are matched case-insensitively.
		factory.setNamespaceAware(false);
		XmlPullParser pp = factory.newPullParser();
		pp.setInput(skipBom(reader));

		for (int ev = pp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev =
				pp.next()) {
			switch (ev) {
				case XmlPullParser.START_TAG:
					handleStartTag(pp, pp.getName());
					break;
				case XmlPullParser.END_TAG:
					handleEndTag(pp.getName());
					break;
				default:
					break;
			}
		}
	}

	private void popContainer() throws c {
		if (stack.isEmpty()) {
			throw new c("Empty stack");
		}
		stack.remove(stack.size() - 1);
		// Popping the root is an error, so a surplus closing tag fails.
		if (stack.isEmpty()) {
			throw new c("Empty stack after pop");
		}
		setCurrentContainer(stack.get(stack.size() - 1));
	}

	private void pushContainer(Object container) {
		stack.add(container);
		setCurrentContainer(container);
	}

	private PushbackReader skipBom(Reader reader) throws IOException {
		PushbackReader pbr = new PushbackReader(reader);
		// Empty input fails with EOFException; a leading U+FEFF byte order mark is dropped, and
		// any other first char is pushed back.
		int c = pbr.read();
		if (c == -1) {
			throw new EOFException();
		}
		if (c != 0xfeff) {
			pbr.unread(c);
		}
		return pbr;
	}

	private void setCurrentContainer(Object container) {
		if (container instanceof b) {
			currentDict = null;
			currentArray = (b) container;
		} else if (container instanceof d) {
			currentDict = (d) container;
			currentArray = null;
		} else {
			// Only b and d containers are ever pushed.
			throw new IllegalStateException();
		}
	}
}
