/*
 * Holds one shared fallback resolver that wraps any id in angle brackets, e.g. "cal1" becomes
 * "<cal1>"; the Companion field returns the same instance.
 */
package app.calendar.resolve;

public final class DefaultResolver implements StringResolver {

	public static final class Companion {
		private Companion() {
			// empty
		}

		public StringResolver instance() {
			return DefaultResolver.instance();
		}
	}

	public static final Companion Companion = new Companion();
	private static final StringResolver DEFAULT = new DefaultResolver();

	public static StringResolver instance() {
		return DEFAULT;
	}

	private DefaultResolver() {
		// empty
	}

	@Override
	public String resolve(String id) {
		return "<" + id + ">";
	}
}
