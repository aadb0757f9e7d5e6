/*
 * Typed read and write access to the app's shared preferences, exposed through the static
 * Companion accessor object. Each getter reads one key and falls back to a fixed default when the
 * key is unset; some keys come from string resources and others are literals. Each setter writes
 * one key with apply(), which updates the in-memory values at once and persists them
 * asynchronously. getConfig merges cached protocol settings from AppSettings with the inactivity
 * threshold into one SettingsSnapshot. The location is stored as two raw double bit patterns.
 */
package com.dalrovia.droidcontrol.schedule.preferences;

import android.content.SharedPreferences;

import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.util.astro.Location2;

import app.analytics.AppContext;
import knx.protocol.GroupAddress;
import app.profile.AppSettings;
import app.profile.SettingsSnapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Settings2 extends AppSettings {
    /**
     * Single instance; callers reach every accessor through Settings2.Companion.
     */
    public static final Accessors Companion = new Accessors();
    private static final Logger log = LoggerFactory.getLogger("Settings");

    public static Logger getLogger() {
        return log;
    }

    public static final class Accessors {
        private Accessors() {
        }

        /**
         * The preference holds whole minutes as a string, default "15", so the default gives 15 ×
         * 60 × 1000 = 900000 ms. A non-numeric value makes parseInt throw NumberFormatException.
         */
        private final int getInactivityThresholdMillis() {
            String inactivityThreshold = getPreferences().getString("inactivityThreshold", "15");
            return 1000 * 60 * Integer.parseInt(inactivityThreshold);
        }

        private final SharedPreferences getPreferences() {
            // All accessors read the one SharedPreferences instance supplied by AppContext.
            return AppContext.getPreferences();
        }

        public final boolean isAdvancedOptionsEnabled() {
            return getPreferences().getBoolean("advancedOptionsEnabled", false);
        }

        public final boolean isAutoRuleBackupEnabled() {
            // The key comes from the same string resource that PreferencesFragment uses for its
            // entry. An unset value means enabled.
            String key = AppContext.getContext().getString(R.string.preference_key_auto_rule_backup);
            return getPreferences().getBoolean(key, true);
        }

        public final SettingsSnapshot getConfig() {
            // Packet and acknowledgement settings come from the cached reader rather than from
            // this class's own keys.
            AppSettings.SettingsReader reader = AppSettings.CACHED;
            int packetsPerSecond = reader.getPacketsPerSecond();
            boolean waitForConfirmation = reader.isWaitForConfirmation();
            boolean suppressIdenticalAcks = reader.isSuppressIdenticalAcks();
            boolean acknowledgeUnknownPackets = reader.isAcknowledgeUnknownPackets();
            int inactivityThreshold = getInactivityThresholdMillis();
            // The threshold is converted back from milliseconds to seconds, so the default 900000
            // ms becomes 900.
            return new SettingsSnapshot(packetsPerSecond, acknowledgeUnknownPackets, waitForConfirmation, suppressIdenticalAcks, inactivityThreshold / 1000);
        }

        public final boolean isExternalAccessEnabled() {
            return getPreferences().getBoolean(AppContext.getContext().getString(R.string.preference_key_external_access), false);
        }

        public final boolean isFirstStart() {
            // Defaults to true until setFirstStart(false) is stored.
            return getPreferences().getBoolean("isFirstStart", true);
        }

        public final boolean isFirstStartWithIntents() {
            return getPreferences().getBoolean("isFirstStartWithIntents", true);
        }

        public final Location2 getLocation() {
            // Both coordinates must be present. If either key is missing, the whole location is
            // null rather than half-filled.
            if (getPreferences().contains("latitude") && getPreferences().contains("longitude")) {
                // Stored as the long bit pattern of the double, so the exact value round-trips.
                // The 0L default is not reached because contains() was checked first.
                double latitude = Double.longBitsToDouble(getPreferences().getLong("latitude", 0L));
                double longitude = Double.longBitsToDouble(getPreferences().getLong("longitude", 0L));
                Logger log = getLogger();
                StringBuilder message = new StringBuilder();
                message.append("Retrieved location: Lat ");
                message.append(latitude);
                message.append(", Lng ");
                message.append(longitude);
                log.debug(message.toString());
                return new Location2(latitude, longitude);
            } else {
                getLogger().debug("Location is null");
                return null;
            }
        }

        public final boolean isLocationSetByUser() {
            return getPreferences().getBoolean("locationSetByUser", false);
        }

        public final boolean isStartOnBoot() {
            // Defaults to true, so a fresh install starts on boot.
            return getPreferences().getBoolean("startOnBoot", true);
        }

        public final int getTimestampInterval() {
            String key = AppContext.getContext().getString(R.string.preference_key_timestamp_interval);
            String intervalString = getPreferences().getString(key, "5");
            // Stored as a string, default "5"; non-numeric text makes parseInt throw
            // NumberFormatException.
            return Integer.parseInt(intervalString);
        }

        /**
         * Falls back to "0/0/0" when unset. The preference editor disables saving while the text
         * fails GroupAddress.parse.
         */
        public final GroupAddress getTimestampTargetAddress() {
            String key = AppContext.getContext().getString(R.string.preference_key_timestamp_target_address);
            String groupAddressString = getPreferences().getString(key, "0/0/0");
            GroupAddress groupAddress = GroupAddress.parse(groupAddressString);
            return groupAddress;
        }

        public final boolean isTurnedOn() {
            return getPreferences().getBoolean("isTurnedOn", true);
        }

        public final boolean isShutdownByUser() {
            // Defaults to false, unlike isTurnedOn, which defaults to true.
            return getPreferences().getBoolean("isShutdownByUser", false);
        }

        public final boolean isStartedFromNotification() {
            return getPreferences().getBoolean("isStartedFromNotification", false);
        }

        public final void setAdvancedOptionsEnabled(boolean value) {
            // Same pattern for every setter below: one key per edit, committed with apply().
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean("advancedOptionsEnabled", value);
            editor.apply();
        }

        public final void setFirstStart(boolean value) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean("isFirstStart", value);
            editor.apply();
        }

        public final void setFirstStartWithIntents(boolean value) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean("isFirstStartWithIntents", value);
            editor.apply();
        }

        public final void setLocation(Location2 location) {
            // A null location yields null coordinates, so the write below is skipped and the
            // stored location is left unchanged.
            Double latitude = location != null ? location.getLatitude() : null;
            Double longitude = location != null ? location.getLongitude() : null;
            if (latitude != null && longitude != null) {
                SharedPreferences.Editor editor = getPreferences().edit();
                Logger log = getLogger();
                StringBuilder message = new StringBuilder();
                message.append("Updating location: Lat ");
                message.append(latitude);
                message.append(", Lng ");
                message.append(longitude);
                log.debug(message.toString());
                // Inverse of getLocation's longBitsToDouble; storing the bits avoids the precision
                // loss of putFloat.
                editor.putLong("latitude", Double.doubleToLongBits(latitude));
                editor.putLong("longitude", Double.doubleToLongBits(longitude));
                // Both coordinates are committed together in this one edit.
                editor.apply();
            }

        }

        public final void setLocationSetByUser(boolean value) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean("locationSetByUser", value);
            editor.apply();
        }

        public final void setShutdownByUser(boolean value) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean("isShutdownByUser", value);
            editor.apply();
        }

        public final void setStartedFromNotification(boolean value) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean("isStartedFromNotification", value);
            editor.apply();
        }

        public final void setTurnedOn(boolean value) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean("isTurnedOn", value);
            editor.apply();
        }
    }
}
