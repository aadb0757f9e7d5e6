/*
 * Names screen density buckets with their nominal dpi.
 */
package app.profile.model;

public enum DisplayDensity {
	NODPI(0), MDPI(160), TVDPI(213), HDPI(240), XHDPI(320), XXHDPI(480);
	private final int dpi;

	DisplayDensity(int dpi) {
		this.dpi = dpi;
	}

	public static DisplayDensity fromDpi(int dpi1) {
		if (dpi1 == 0) {
			return NODPI;
		}
		DisplayDensity[] values = DisplayDensity.values();
		// Checks XXHDPI down to TVDPI for the first whose dpi is at most the input: 300 gives
		// HDPI, and 100 falls through to MDPI.
		for (int i = values.length - 1; i > 1; i--) {
			if (dpi1 >= values[i].dpi)
				return values[i];
		}
		return MDPI;
	}
}
