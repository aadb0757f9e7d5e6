/*
 * Maps each StatusCode ordinal to a switch index: NOTFOUND to 1, BADCREDENTIALS to 2, and every
 * other code to 0.
 */
package com.dalrovia.droidcontrol.license;

import app.portal.client.StatusCode;

// $FF: synthetic class
public final class LicenseErrorSwitchMap {
	public static final int[] $EnumSwitchMapping$0;

	static {
		final int[] mapping = new int[StatusCode.values().length];
		mapping[StatusCode.NOTFOUND.ordinal()] = 1;
		mapping[StatusCode.BADCREDENTIALS.ordinal()] = 2;
		$EnumSwitchMapping$0 = mapping;
	}
}
