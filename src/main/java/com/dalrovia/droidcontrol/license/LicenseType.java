/*
 * Maps the numeric license codes found in license data to named tiers. fromCode scans every
 * constant in declaration order and returns the one whose code matches, or null when none does.
 */
package com.dalrovia.droidcontrol.license;

import java.util.EnumSet;

public enum LicenseType {
    BASIC(0),
    REGISTERED_BASIC(2),
    SALES_PARTNER(200),

    TITANIUM_2017(401),
    SILVER_2017(402),
    GOLD_2017(403),
    PLATINUM_2017(404),
    PLATINUM_SINGLE_2017(405),

    SILVER_2015(302),
    GOLD_2015(303),
    PLATINUM_2015(304),

    TITANIUM(201),
    SILVER_2014(202),
    GOLD_2014(203),
    PLATINUM_2014(204),
    PLATINUM_SINGLE(205),

    TITANIUM_2012(101),
    SILVER_2012(102),
    GOLD_2012(103),
    PLATINUM_2012(104),
    ;

    private final int code;

    LicenseType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search over distinct codes, so fromCode(403) yields GOLD_2017 and fromCode(1) yields
     * null.
     */
    public static LicenseType fromCode(int code) {
        for (LicenseType licenseType : EnumSet.allOf(LicenseType.class)) {
            if (licenseType.getCode() == code) {
                return licenseType;
            }
        }
        return null;
    }
}
