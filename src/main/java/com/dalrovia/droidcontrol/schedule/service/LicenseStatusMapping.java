/*
 * Builds a lookup table from each LicenseState ordinal to a fixed index from 1 to 6, so code can
 * switch on license states through array indexes. Any state not assigned in the static block maps
 * to 0, the array's default value.
 */
package com.dalrovia.droidcontrol.schedule.service;

import com.dalrovia.droidcontrol.license.BackgroundCheckManager;

/**
 * Maps license status constants to switch case indexes.
 */
public final class LicenseStatusMapping {
    /**
     * Sized from values().length, so every ordinal is a valid index.
     */
    public static final int[] LICENSE_STATUS = new int[BackgroundCheckManager.LicenseState.values().length];

    static {
        LICENSE_STATUS[BackgroundCheckManager.LicenseState.OK.ordinal()] = 1;
        LICENSE_STATUS[BackgroundCheckManager.LicenseState.DEFAULT_LICENSE_ACTIVE.ordinal()] = 2;
        LICENSE_STATUS[BackgroundCheckManager.LicenseState.DISPLAY_FIRST_WARNING.ordinal()] = 3;
        LICENSE_STATUS[BackgroundCheckManager.LicenseState.DISPLAY_SECOND_WARNING.ordinal()] = 4;
        LICENSE_STATUS[BackgroundCheckManager.LicenseState.LICENSE_EXPIRED.ordinal()] = 5;
        LICENSE_STATUS[BackgroundCheckManager.LicenseState.LICENSE_NOT_FOUND.ordinal()] = 6;
    }
}
