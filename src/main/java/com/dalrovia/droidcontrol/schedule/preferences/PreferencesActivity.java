/*
 * Hosts the preferences screen and forwards a file chosen in the backup picker to MainActivity.
 * PreferencesFragment starts the picker on this activity with request code 155, so the result
 * arrives in onActivityResult here. A successful result's URI is handed to openReceivedFile, which
 * starts MainActivity with it.
 */
package com.dalrovia.droidcontrol.schedule.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.droidcontrol.schedule.MainActivity;
import com.dalrovia.util.IntentUtil;

import app.analytics.AppContext;
import app.analytics.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Preferences activity.
 * </p>
 */
public final class PreferencesActivity extends BaseActivity {
    private static final Logger logger;

    static {
        logger = LoggerFactory.getLogger("PreferencesActivity");
    }

    private final void openReceivedFile(Intent intent) {
        Uri data = intent.getData();
        // A result without a URI is ignored, so nothing is launched.
        if (data != null) {
            logger.debug("Received file: " + intent.getDataString());
            Context context = AppContext.getContext();
            Intent mainIntent = new Intent(context, MainActivity.class);
            // The launch flags are supplied by IntentUtil; the picked URI travels as the intent
            // data.
            mainIntent.setFlags(IntentUtil.INSTANCE.getActivityFlags());
            mainIntent.setData(data);
            this.startActivity(mainIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, and 155 matches PreferencesFragment.REQUEST_CODE_OPEN_FILE.
        // Any other result, including a cancelled pick, goes to the superclass.
        if (resultCode == -1 && requestCode == 155 && data != null) {
            this.openReceivedFile(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.preferences_activity);
    }
}
