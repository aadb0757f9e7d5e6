/*
 * Parses an XML property list into org.json containers: dict becomes JSONObject, array becomes
 * JSONArray, and scalar elements become strings, numbers, booleans or unsigned byte arrays. A
 * pull-parser loop in parseXml sends each tag to handlers; start tags set the pending key, store a
 * value into the current container, or push a new container, while dict and array end tags pop
 * back to the parent. The plist tag pushes a root JSONObject with pending key "plist", so the
 * top-level item is stored under that key. Each parse uses a fresh instance, because the key,
 * current container and stack are mutable state.
 */
package app.io.plist;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads an XML property list into nested dictionary and array containers.
 */
public class PlistParser {

	/**
	 * Key read from the last key element, waiting for its value; store() resets it to null once a
	 * dict entry is written.
	 */
	private String currentKey;
	/**
	 * After the first push exactly one of currentDict and currentArray is non-null, and it is the
	 * container on top of the stack.
	 */
	private JSONObject currentDict;
	private JSONArray currentArray;

	/**
	 * Open containers, root first; the root object pushed for the plist tag is never popped.
	 */
	private final ArrayList<Object> stack = new ArrayList<>();

	private PlistParser() {
		// empty
	}

	/**
	 * Arrays take values without a key, dicts need a pending key which is then consumed, and a
	 * value before any container exists is rejected.
	 */
	private void store(Object value) throws JSONException {
		if (currentArray != null) {
			if (currentKey != null) {
				throw new JSONException("Unexpected key");
			}
			currentArray.put(value);
		} else if (currentDict != null) {
			if (currentKey == null) {
				throw new JSONException("Missing key");
			}
			currentDict.put(currentKey, value);
			currentKey = null;
		} else {
			throw new JSONException("Unexpected value " + value);
		}
	}

	private void handleStartTag(XmlPullParser pp, String tagName)
			throws JSONException, IOException, XmlPullParserException {
		if (tagName.equalsIgnoreCase("plist")) {
			currentKey = "plist";
			pushContainer(new JSONObject());
		} else if (tagName.equalsIgnoreCase("key")) {
			currentKey = pp.nextText();
		} else if (tagName.equalsIgnoreCase("dict")) {
			JSONObject container = new JSONObject();
			// Stored into the parent before being pushed, so the parent already holds it while it
			// is filled.
			store(container);
			pushContainer(container);
		} else if (tagName.equalsIgnoreCase("array")) {
			JSONArray container = new JSONArray();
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
			throw new JSONException("Unexpected element: " + tagName);
		}
	}

	private void handleEndTag(String tagName) throws JSONException {
		// Only dict and array push containers, so only their end tags pop; closing plist leaves
		// the root on the stack.
		if (tagName.equalsIgnoreCase("dict")
				|| tagName.equalsIgnoreCase("array"))
			popContainer();
	}

	private static Object parseDocument(Reader reader)
			throws IOException, JSONException {
		PlistParser handler = new PlistParser();
		try {
			handler.parseXml(reader);
			// Any size other than one means no plist element was seen or some dict or array was
			// left unclosed.
			if (handler.stack.size() != 1) {
				throw new JSONException("Invalid stack size");
			}
			// JSONObject.get throws JSONException when the plist element held no item.
			return ((JSONObject) handler.stack.get(0)).get("plist");
		} catch (XmlPullParserException e) {
			// Parser errors are rethrown as JSONException, keeping the original as cause.
			JSONException ex = new JSONException(e.toString());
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
	public static JSONArray parseArray(Reader reader)
			throws IOException, JSONException {
		Object result = parseDocument(reader);
		if (!(result instanceof JSONArray))
			throw new JSONException("Top-level array expected");
		return (JSONArray) result;
	}

	private JSONArray parseData(String base64Data) throws JSONException {
		byte[] bytes;
		try {
			bytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			JSONException ex = new JSONException(
					"Error parsing base64 encoded data");
			ex.initCause(e);
			throw ex;
		}
		JSONArray data = new JSONArray();
		for (byte b : bytes) {
			// Masks each byte to 0..255, e.g. byte -1 is stored as 255.
			data.put(b & 0xff);
		}
		return data;
	}

	/**
	 * Tries int first and falls back to long, so "42" yields an Integer and "3000000000" a Long;
	 * text that is not a number or exceeds the long range raises JSONException.
	 */
	private Object parseInteger(String s) throws JSONException {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ignore) {
			/* too large for an int, fall back to long */}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			JSONException ex = new JSONException(e.toString());
			throw ex;
		}
	}

	private Double parseReal(String s) throws JSONException {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			JSONException ex = new JSONException(e.toString());
			throw ex;
		}
	}

	private void parseXml(Reader reader)
			throws IOException, JSONException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser pp = factory.newPullParser();
		// A leading byte-order mark is removed before the XML parser reads the input.
		pp.setInput(skipBom(reader));

		// Starts at the parser's current event and handles only tag events; element text is
		// consumed inside handleStartTag through nextText.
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

	private void popContainer() throws JSONException {
		if (stack.isEmpty()) {
			throw new JSONException("Empty stack");
		}
		// Removing the top must leave a parent below it; an empty stack afterwards means an extra
		// closing tag reached the root.
		stack.remove(stack.size() - 1);
		if (stack.isEmpty()) {
			throw new JSONException("Empty stack after pop");
		}
		// The parent becomes current again so that following values go into it.
		setCurrentContainer(stack.get(stack.size() - 1));
	}

	private void pushContainer(Object container) {
		stack.add(container);
		setCurrentContainer(container);
	}

	private PushbackReader skipBom(Reader reader) throws IOException {
		PushbackReader pbr = new PushbackReader(reader);
		int c = pbr.read();
		// Empty input is reported as EOFException instead of reaching the XML parser.
		if (c == -1) {
			throw new EOFException();
		}
		// Any first character other than U+FEFF is pushed back so no content is lost.
		if (c != 0xfeff) {
			pbr.unread(c);
		}
		return pbr;
	}

	/**
	 * Switches which field store() writes to, keeping the other one null.
	 */
	private void setCurrentContainer(Object container) {
		if (container instanceof JSONArray) {
			currentDict = null;
			currentArray = (JSONArray) container;
		} else if (container instanceof JSONObject) {
			currentDict = (JSONObject) container;
			currentArray = null;
		} else {
			// Only JSONArray and JSONObject containers are ever pushed.
			throw new IllegalStateException();
		}
	}
}
