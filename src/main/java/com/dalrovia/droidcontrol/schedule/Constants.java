/*
 * Singleton that holds the Java package name of this class, read once when the class is
 * initialized (here com.dalrovia.droidcontrol.schedule).
 */
package com.dalrovia.droidcontrol.schedule;

import kotlin.jvm.internal.Intrinsics;

public final class Constants {

    private static final String packageName;

    public static final Constants INSTANCE = new Constants();

    public final String getPackageName() {
        return packageName;
    }

    private Constants() {
    }

    static {
        Package pkg = Constants.class.getPackage();
        // Class initialization fails if no Package object is available.
        Intrinsics.checkNotNull(pkg);
        String name = pkg.getName();
        Intrinsics.checkNotNullExpressionValue(name, "Constants::class.java.getPackage()!!.name");
        packageName = name;
    }
}
