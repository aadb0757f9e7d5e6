/*
 * Kotlin zero-argument function object that works out the device's screen type when called;
 * DeviceUtil uses it to fill its lazy device type value.
 */
package com.dalrovia.util;

import app.profile.model.ScreenType;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DeviceTypeInitializer extends Lambda<ScreenType> implements Function0<ScreenType> {
    public static final DeviceTypeInitializer INSTANCE = new DeviceTypeInitializer();

    @Override
    public final ScreenType invoke() {
        // Goes through the static bridge because detectDeviceType is private to DeviceUtil.
        return DeviceUtil.resolveDeviceType(DeviceUtil.INSTANCE);
    }

    DeviceTypeInitializer() {
        // Arity 0 matches Function0.
        super(0);
    }
}
