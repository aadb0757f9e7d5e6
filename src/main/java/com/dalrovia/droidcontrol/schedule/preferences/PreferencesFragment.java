/*
 * Preference screen that wires three clickable entries. One exports the rules to a backup file,
 * one opens a system file picker to load a backup, and one opens SetLocationActivity. Clicks go
 * through anonymous listeners to private helpers; the picker and location helpers check
 * getActivity() first, since the fragment may be detached. The picker result is not handled here:
 * the picker is started on the host activity with REQUEST_CODE_OPEN_FILE, and PreferencesActivity
 * routes the result to MainActivity.
 */
package com.dalrovia.droidcontrol.schedule.preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.droidcontrol.schedule.SetLocationActivity;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.droidcontrol.schedule.events.ProfileFilePrefs;
import com.dalrovia.util.UiUtil;

import org.json.JSONException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Must match the literal 155 checked in PreferencesActivity.onActivityResult.
     */
    public static final int REQUEST_CODE_OPEN_FILE = 155;
    public static final PreferencesFragment.Companion Companion = new PreferencesFragment.Companion();
    private static final Logger logger = LoggerFactory.getLogger("PreferencesFragment");
    /**
     * Built once in the constructor: OPEN_DOCUMENT from API 19 on and GET_CONTENT before, because
     * the storage access framework action does not exist on older releases.
     */
    private final Intent openBackupIntent;

    private final void loadRuleBackup() {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            Intent intent = this.openBackupIntent;
            // Accepts any MIME type, so the picker filters no files out.
            intent.setType("*/*");

            try {
                // Started on the activity rather than the fragment, so the result is delivered to
                // PreferencesActivity.onActivityResult.
                activity.startActivityForResult(intent, REQUEST_CODE_OPEN_FILE);
            } catch (ActivityNotFoundException e) {
                // Shown when no installed app handles the open action.
                UiUtil.INSTANCE.showToastResource(activity, R.string.profile_preferences_error_no_open_file_app, Toast.LENGTH_LONG);
            }
        }

    }

    private final void onRuleBackupFailed() {
        logger.error("Failed to save rule backup!");
    }

    private final void onSetLocation() {
        Activity activity = this.getActivity();
        if (activity != null) {
            // Avoids launching a new screen from an activity that is already closing.
            if (activity.isFinishing()) {
                return;
            }

            activity.startActivity(new Intent(activity, SetLocationActivity.class));
        }
    }

    /**
     * Exports the rules and records the exported file's name as the last backup. A null file or a
     * JSONException only logs the failure.
     */
    private final void saveRuleBackup() {
        try {
            // keeps the catch clause for the checked exception valid
            if (false) {
                throw (JSONException) null;
            }
            File file = RuleManager.INSTANCE.exportProfile();
            if (file == null) {
                this.onRuleBackupFailed();
                return;
            }

            ProfileFilePrefs profileFilePrefs = ProfileFilePrefs.INSTANCE;
            String name = file.getName();
            // Only the file name, not its path, is recorded.
            profileFilePrefs.logBackupSaved(name);
        } catch (JSONException e) {
            this.onRuleBackupFailed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: the superclass onCreate calls onCreatePreferences, which inflates the
        // entries looked up below.
        super.onCreate(savedInstanceState);

        // The preference is keyed by the auto-backup setting. A click exports only when that same
        // setting reads true, which is the default when the setting was never stored.
        Preference saveRules = this.findPreference(this.getString(R.string.preference_key_auto_rule_backup));
        saveRules.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                if (Settings2.Companion.isAutoRuleBackupEnabled()) {
                    PreferencesFragment.this.saveRuleBackup();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference loadRules = this.findPreference(this.getString(R.string.preference_key_load_rule_backup));
        loadRules.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                PreferencesFragment.this.loadRuleBackup();
                return true;
            }
        });

        Preference location = this.findPreference(this.getString(R.string.preference_key_location));
        location.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                PreferencesFragment.this.onSetLocation();
                return true;
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    public PreferencesFragment() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= 19) {
            intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        } else {
            intent = new Intent("android.intent.action.GET_CONTENT");
        }

        this.openBackupIntent = intent;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
