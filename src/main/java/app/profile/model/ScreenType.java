/*
 * Lists screen classes and gives each an ordered, read-only list of other types declared
 * compatible with it. The static block fills these lists in when the enum loads.
 */
package app.profile.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ScreenType {
	HANDSET_3_2, HANDSET_16_9, HANDSET_LARGE, TABLET_7IN_16_9, TABLET_10IN_4_3, TABLET_10IN_16_9;

	private List<ScreenType> compatible = Collections.emptyList();

	static {
		// Compatibility is not symmetric: TABLET_7IN_16_9 lists the two smaller handsets, but no
		// handset lists it.
		declareCompatible(HANDSET_3_2, HANDSET_16_9);
		declareCompatible(HANDSET_16_9, HANDSET_3_2, HANDSET_LARGE);
		declareCompatible(HANDSET_LARGE, HANDSET_16_9, HANDSET_3_2);
		declareCompatible(TABLET_7IN_16_9, HANDSET_16_9, HANDSET_3_2);
		declareCompatible(TABLET_10IN_4_3, TABLET_10IN_16_9, TABLET_7IN_16_9);
		declareCompatible(TABLET_10IN_16_9, TABLET_10IN_4_3, TABLET_7IN_16_9);
	}

	private static void declareCompatible(ScreenType screenType, ScreenType... types) {
		screenType.setCompatible(Collections.unmodifiableList(Arrays.asList(types)));
	}

	private void setCompatible(List<ScreenType> compatible) {
		this.compatible = compatible;
	}
}
