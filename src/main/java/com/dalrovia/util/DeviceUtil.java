package com.dalrovia.util;

import android.os.Build;
import android.util.DisplayMetrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.analytics.AppContext;
import app.profile.model.ScreenType;
import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Provides basic information about the device, such as the name and type.
 */
public final class DeviceUtil { private DeviceUtil() { } public static final DeviceUtil INSTANCE = new DeviceUtil();

    private static final Logger logger = LoggerFactory.getLogger("DeviceUtil");

    // Screen width in dp from which a tablet counts as a 10 inch one
    private static final int TABLET_HANDSET_BOUNDARY = 720;

    // Smallest width in dp from which a handset counts as large
    private static final int HANDSET_LARGE_SMALL_BOUNDARY = 640;

    // The long side divided by the short side at which a screen is considered long.
    private static final float LONG_SCREEN_THRESHOLD = 1.5f;

    /**
     * Detection runs once, on first getDeviceType call, and the result is reused afterwards, so it
     * reflects the screen configuration at that moment.
     */
    private static final Lazy<ScreenType> deviceTypeHolder = LazyKt.lazy(DeviceTypeInitializer.INSTANCE);

    /**
     * An approximation of this device's model.
     */
    private static final String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

    public static final ScreenType resolveDeviceType(DeviceUtil deviceUtil)
    {
        return deviceUtil.detectDeviceType();
    }

    public final String getDeviceName()
    {
        return deviceName;
    }

    public final ScreenType getDeviceType()
    {
        return deviceTypeHolder.getValue();
    }

    private final ScreenType detectDeviceType()
    {
        // Below 533 dp width counts as a handset; everything wider is classified as some tablet
        // type.
        return isHandsetWidth() ? detectHandsetType() : detectTabletType();
    }

    private final ScreenType detectHandsetType()
    {
        // The large check comes first, so handsets of 640 dp smallest width or more are never
        // split by aspect ratio.
        if(AppContext.getSmallestWidthDp() >= HANDSET_LARGE_SMALL_BOUNDARY)
            return ScreenType.HANDSET_LARGE;
        else if(isLongScreen())
            return ScreenType.HANDSET_16_9;
        else
            return ScreenType.HANDSET_3_2;
    }

    private final ScreenType detectTabletType()
    {
        // Tablets under 720 dp wide are always 7 inch 16:9, whatever their aspect ratio.
        if(AppContext.getScreenWidthDp() < TABLET_HANDSET_BOUNDARY)
            return ScreenType.TABLET_7IN_16_9;
        else if(isLongScreen())
            return ScreenType.TABLET_10IN_16_9;
        else
            return ScreenType.TABLET_10IN_4_3;
    }

    private final boolean isHandsetWidth()
    {
        return AppContext.getScreenWidthDp() < 533;
    }

    private final boolean isLongScreen()
    {
        DisplayMetrics displayMetrics = AppContext.getResources().getDisplayMetrics();
        int longWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int shortWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Orientation does not matter because of max/min. For example, 1920x1080 gives 1.78 (long)
        // and 1024x768 gives 1.33 (not long). A zero short side gives Infinity, not an exception,
        // and so counts as long.
        float ratio = longWidth / (float)shortWidth;
        logger.trace("Display long side: " + longWidth + "px, short side: " + shortWidth + "px, aspect ratio: " 
            + ratio);
        return ratio >= LONG_SCREEN_THRESHOLD;
    }
}
