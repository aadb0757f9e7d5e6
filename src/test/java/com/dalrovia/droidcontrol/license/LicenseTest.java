/*
 * Checks that without activation the app runs on the default licence, limited to one profile with
 * one rule, and that a refused activation through the credentials wizard leaves that licence in
 * force. A local portal is started and its URL is stored in the default preferences before the
 * licence is read or the wizard opens. The test then pumps the app through AppRunner until the
 * portal's refusal text appears in the latest dialog.
 */
package com.dalrovia.droidcontrol.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.droidcontrol.schedule.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import portal.Portal;

/**
 * The licence in force: the default licence's limits and background check, and the activation
 * wizard, which reaches the portal stand-in and shows its refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void defaultLicenseHoldsAndTheWizardShowsThePortalsRefusal() throws Exception {
        try (Portal portal = new Portal()) {
            AppRunner runner = new AppRunner();
            // Points the app's portal setting at the local portal, whose list of requests is
            // checked at the end.
            PreferenceManager.getDefaultSharedPreferences(runner.app).edit().putString("portalUrl", portal.getUrl()).commit();

            LicenseInfo license = LicenseManager.INSTANCE.getLicense();
            // With nothing activated, the licence in force equals the instance
            // LicenseInfo.getInstance(false).
            assertEquals(LicenseInfo.getInstance(false), license);
            assertEquals(1, license.getSchedulerNumberOfProfiles());
            assertEquals(1, license.getSchedulerNumberOfRulesPerProfile());
            assertEquals(BackgroundCheckManager.LicenseState.DEFAULT_LICENSE_ACTIVE,
                    BackgroundCheckManager.Companion.getInstance().checkLicense(() -> { }));

            CredentialsActivity wizard = Robolectric.buildActivity(CredentialsActivity.class).setup().get();
            ((EditText) wizard.findViewById(R.id.editTextCredentialsEmail)).setText("owner@example.org");
            ((EditText) wizard.findViewById(R.id.editTextCredentialsPassword)).setText("secret");
            // The answer does not arrive at once, so the dialog is polled for up to 10 s, with
            // AppRunner.await pumping loopers and service intents between tries.
            wizard.findViewById(R.id.buttonCredentialsNext).performClick();
            assertTrue(runner.await(() -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The check stays false while no dialog is shown or the dialog has no standard
                // message view, so the polling goes on.
                TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
                return message != null && Portal.REFUSAL.equals(message.getText().toString());
            }, 10000));
            // The wizard's first request was getLicense, and after the refusal the default licence
            // is still in force.
            assertEquals("getLicense", portal.requests.get(0));
            assertEquals(LicenseInfo.getInstance(false), LicenseManager.INSTANCE.getLicense());
        }
    }
}
