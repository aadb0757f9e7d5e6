package com.dalrovia.droidcontrol.schedule.push;

import com.dalrovia.droidcontrol.schedule.Device;

/**
 * Ordinal lookup tables for switches over device platforms and push providers.
 */
public final class PlatformSwitchMaps {
    public static final int[] $SwitchMap$com$dalrovia$droidcontrol$schedule$Device$Platform = new int[Device.Platform.values().length];
    public static final int[] $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider;
    public static final int[] $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider$;

    static {
        $SwitchMap$com$dalrovia$droidcontrol$schedule$Device$Platform[Device.Platform.ANDROID.ordinal()] = 1;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$Device$Platform[Device.Platform.IOS.ordinal()] = 2;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$Device$Platform[Device.Platform.IOSDEV.ordinal()] = 3;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider = new int[PushNotifier.Provider.values().length];
        PushNotifier.Provider apns = PushNotifier.Provider.APNS;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider[apns.ordinal()] = 1;
        PushNotifier.Provider apnsSandbox = PushNotifier.Provider.APNS_SANDBOX;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider[apnsSandbox.ordinal()] = 2;
        PushNotifier.Provider gcm = PushNotifier.Provider.GCM;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider[gcm.ordinal()] = 3;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider$ = new int[PushNotifier.Provider.values().length];
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider$[apns.ordinal()] = 1;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider$[apnsSandbox.ordinal()] = 2;
        $SwitchMap$com$dalrovia$droidcontrol$schedule$push$PushNotifier$Provider$[gcm.ordinal()] = 3;
    }
}
