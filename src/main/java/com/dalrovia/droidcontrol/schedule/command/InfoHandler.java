/*
 * Answers the info command with one JSON line that describes this device and its scheduler state.
 * It collects the device id and model, the active profile (at most one entry), the notification
 * recipients, the rule count of the active profile and the licensed maximum, and the stored
 * location. It adds four flags: network connectivity, feature availability, the license flag and
 * Play Services availability. All of these go into an EcoButlerInfo, which is serialized with
 * toJson and sent with COMPLETION; a serialization failure produces an internal-error line.
 */
package com.dalrovia.droidcontrol.schedule.command;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.analytics.AppContext;
import app.analytics.DeviceId;
import app.profile.model.LocalizedString;
import app.profile.model.Profile;
import app.profile.model.ProfileSettings;
import app.server.protocol.ResponseCode;
import app.server.session.CommandHandler;
import app.server.session.CommandSession;
import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.droidcontrol.schedule.ProfileInfo;
import com.dalrovia.droidcontrol.schedule.RecipientInfo;
import com.dalrovia.droidcontrol.schedule.EcoButlerInfo;
import com.dalrovia.droidcontrol.schedule.preferences.Settings2;
import com.dalrovia.droidcontrol.schedule.rules.NotificationRecipientsStore;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.util.DeviceUtil;
import com.dalrovia.util.astro.Location2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InfoHandler extends CommandHandler {

    private static final Logger logger = LoggerFactory.getLogger("InfoCommandHandler");

    private final Context context;
    private final NotificationRecipientsStore serverInfoProvider;

    public InfoHandler(Context context) {
        super();
        this.context = context;
        // The recipients store is created once per handler, and execute reads from it each time.
        serverInfoProvider = new NotificationRecipientsStore();
    }

    /**
     * Returns null when no profile is active or when the rule manager has no Profile for the
     * active key. The caller then sends an empty profile list instead of failing.
     */
    private ProfileInfo getProfileInfo() {
        RuleManager ruleManager = RuleManager.INSTANCE;
        ProfileKey activeProfile = ruleManager.getActiveProfile();
        ProfileInfo profileInfo = null;
        if (activeProfile != null) {
            Profile scheduledProfile = ruleManager.getProfile(activeProfile);
            if (scheduledProfile != null) {
                LocalizedString label = scheduledProfile.getLabel();
                String id = scheduledProfile.getId();
                ProfileSettings metaInfo = scheduledProfile.getSettings();
                // Only the label, id and interval from the profile's settings are passed on to
                // ProfileInfo.
                int interval = metaInfo.getInterval();
                profileInfo = new ProfileInfo(label, id, interval);
            }
        }
        return profileInfo;
    }

    private String getDeviceId() {
        return DeviceId.instance.getId();
    }

    private boolean isFeatureAvailable() {
        return false;
    }

    private boolean isLicensed() {
        // Reports the license's getUseSolarConditions value, which becomes the license flag in the
        // reply.
        return LicenseManager.INSTANCE.getLicense().getUseSolarConditions();
    }

    /**
     * Gives false whenever the system service is missing or not a ConnectivityManager, when there
     * is no active network, or when the active network is not connected.
     */
    private boolean isNetworkConnected() {
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager manager = null;
        if (systemService instanceof ConnectivityManager) {
            manager = (ConnectivityManager) systemService;
        }
        boolean networkConnected = false;
        if (manager != null) {
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                networkConnected = true;
            }
        }
        return networkConnected;
    }

    @Override
    public void execute(CommandSession connection, String[] parameters) throws IOException {
        String model = DeviceUtil.INSTANCE.getDeviceName();
        List<ProfileInfo> profiles = new ArrayList<>();
        ProfileInfo profileInfo = getProfileInfo();
        if (profileInfo != null) profiles.add(profileInfo);
        List<RecipientInfo> recipients = serverInfoProvider.getRecipients();

        RuleManager ruleManager = RuleManager.INSTANCE;
        // The active profile is read again here, apart from getProfileInfo. A profile with no
        // rules and no active profile both report a rule count of 0.
        ProfileKey activeProfile = ruleManager.getActiveProfile();
        int rulesCount = 0;
        if (activeProfile != null) {
            rulesCount = ruleManager.getRules(activeProfile).size();
        }

        int maxRules = LicenseManager.INSTANCE.getLicense().getSchedulerNumberOfRulesPerProfile();

        Location2 location = Settings2.Companion.getLocation();

        boolean isNetworkConnected = isNetworkConnected();
        boolean isFeatureAvailable = isFeatureAvailable();

        boolean isLicenseValid = isLicensed();

        // Play Services count as available only on an exact ConnectionResult.SUCCESS; every other
        // status gives false.
        boolean isPlayServicesAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(AppContext.getContext()) == ConnectionResult.SUCCESS;

        EcoButlerInfo serverInfo = new EcoButlerInfo(
                getDeviceId(),
                model,
                7, 10906,
                "1.9.6",
                profiles,
                kotlin.collections.CollectionsKt.toList(recipients),
                rulesCount,
                maxRules,
                location,
                isNetworkConnected,
                isFeatureAvailable,
                isLicenseValid,
                isPlayServicesAvailable
        );
        try {
            // The info object is serialized twice, once for the debug log and once for the reply,
            // so a JSONException from either call ends in the error branch.
            logger.debug("Sending service info:\n" + serverInfo.toJson());
            connection.sendLine(ResponseCode.COMPLETION, serverInfo.toJson().toString());
        } catch (JSONException e) {
            logger.error("Could not serialize ServerInfo.", e);
            connection.sendLine(ResponseCode.ERROR_INTERNAL_ERROR, "Error while sending server info.");
        }
    }

    @Override
    public String[] splitArgs(String command) {
        return null;
    }
}
