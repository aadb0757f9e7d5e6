/*
 * Builds three lookup arrays, filled once in the static initializer, that turn an enum constant's
 * ordinal into a small fixed case number so a switch over the enum can branch on those numbers.
 * One array covers PushRecipientInfo.DeviceType, and two arrays with identical contents cover
 * PushNotifier.PushPlatform.
 */
package com.dalrovia.droidcontrol.schedule.push;

import com.dalrovia.droidcontrol.schedule.PushRecipientInfo;

/**
 * Ordinal lookup tables for switches over device platforms and push providers.
 */
public final class PlatformSwitchMaps {
    /**
     * Sized to the DeviceType constant count. ANDROID maps to 1, IOS to 2 and IOSDEV to 3, and any
     * other constant keeps the default 0, which lies outside the numbers assigned here.
     */
    public static final int[] $SwitchMap$com$dalrovia$droidcontrol$schedule$Device$Platform = new int[PushRecipientInfo.DeviceType.values().length];
    public static final int[] $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider;
    public static final int[] $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider$;

    static {
        $SwitchMap$com$dalrovia$droidcontrol$schedule$Device$Platform[PushRecipientInfo.DeviceType.ANDROID.ordinal()] = 1;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$Device$Platform[PushRecipientInfo.DeviceType.IOS.ordinal()] = 2;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$Device$Platform[PushRecipientInfo.DeviceType.IOSDEV.ordinal()] = 3;
        // Both provider arrays get the same numbering: APNS 1, APNS_SANDBOX 2 and GCM 3. A switch
        // that reads either array therefore branches the same way.
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider = new int[PushNotifier.PushPlatform.values().length];
        PushNotifier.PushPlatform apns = PushNotifier.PushPlatform.APNS;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider[apns.ordinal()] = 1;
        PushNotifier.PushPlatform apnsSandbox = PushNotifier.PushPlatform.APNS_SANDBOX;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider[apnsSandbox.ordinal()] = 2;
        PushNotifier.PushPlatform gcm = PushNotifier.PushPlatform.GCM;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider[gcm.ordinal()] = 3;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider$ = new int[PushNotifier.PushPlatform.values().length];
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider$[apns.ordinal()] = 1;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider$[apnsSandbox.ordinal()] = 2;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider$[gcm.ordinal()] = 3;
    }
}
