package app.io.plist;

import app.profile.model.Datapoint;

/**
 * Replaces colons and square brackets in datapoint names.
 */
public class PathSanitizer {

	/**
	 * Replace ':' by a raised colon and '[' / ']' by parentheses
	 * @param datapoint the datapoint whose name is sanitized
	 */
	public static void sanitize(Datapoint datapoint) {
		// The three replacements touch different chars, so their order does not matter; e.g.
		// "x[2]" becomes "x(2)".
		datapoint.setName(datapoint.getName().replace(':', '\u02f8'));
		datapoint.setName(datapoint.getName().replace('[', '('));
		datapoint.setName(datapoint.getName().replace(']', ')'));
	}

}
