/*
 * Maps each of twenty LicenseType constants to a distinct switch index from 1 to 20 in the order
 * listed, which need not match ordinal order.
 */
package com.dalrovia.droidcontrol.license;

// $FF: synthetic class
public final class LicenseTypeSwitchMap {
	public static final int[] $EnumSwitchMapping$0;

	static {
		// The array is sized from values(), so a constant not listed here keeps index 0 rather
		// than failing, while removing a listed constant stops this from compiling.
		final int[] mapping = new int[LicenseType.values().length];
		mapping[LicenseType.BASIC.ordinal()] = 1;
		mapping[LicenseType.REGISTERED_BASIC.ordinal()] = 2;
		mapping[LicenseType.SALES_PARTNER.ordinal()] = 3;
		mapping[LicenseType.GOLD_2017.ordinal()] = 4;
		mapping[LicenseType.GOLD_2015.ordinal()] = 5;
		mapping[LicenseType.GOLD_2014.ordinal()] = 6;
		mapping[LicenseType.GOLD_2012.ordinal()] = 7;
		mapping[LicenseType.PLATINUM_2017.ordinal()] = 8;
		mapping[LicenseType.PLATINUM_2015.ordinal()] = 9;
		mapping[LicenseType.PLATINUM_2014.ordinal()] = 10;
		mapping[LicenseType.PLATINUM_2012.ordinal()] = 11;
		mapping[LicenseType.PLATINUM_SINGLE_2017.ordinal()] = 12;
		mapping[LicenseType.PLATINUM_SINGLE.ordinal()] = 13;
		mapping[LicenseType.SILVER_2017.ordinal()] = 14;
		mapping[LicenseType.SILVER_2015.ordinal()] = 15;
		mapping[LicenseType.SILVER_2014.ordinal()] = 16;
		mapping[LicenseType.SILVER_2012.ordinal()] = 17;
		mapping[LicenseType.TITANIUM_2017.ordinal()] = 18;
		mapping[LicenseType.TITANIUM.ordinal()] = 19;
		mapping[LicenseType.TITANIUM_2012.ordinal()] = 20;
		$EnumSwitchMapping$0 = mapping;
	}
}
