/*
 * Drives the app's screens under Robolectric. A profile and a rule pushed over the command server
 * appear as one row in the main list. The test then visits the rule's details, the menu's screens
 * and dialogs, the logging dialog's Send, and the preferences and location screen, and finally
 * exports, wipes and re-imports the rules. AppRunner starts MainActivity and the services, and its
 * await pumps loopers and service intents while a condition is polled. The steps share one app
 * state and must run in order: the backup found after the export is opened only after the wipe and
 * a second push of the profile.
 */
package com.dalrovia.droidcontrol.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.droidcontrol.license.CredentialsActivity;
import com.dalrovia.droidcontrol.schedule.dialog.AboutDialog;
import com.dalrovia.droidcontrol.schedule.preferences.PreferencesActivity;
import com.dalrovia.droidcontrol.schedule.preferences.Settings2;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.util.astro.Location2;

import app.control.criterion.LocationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import knxgateway.KnxGateway;
import org.slf4j.impl.AndroidLogger;

/**
 * The screens as the app opens them: the rule list of a stored profile, the menu's screens and
 * dialogs, setting the location, exporting the rules and importing them back, wiping the data.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The rule list is the view with the platform's list id.
     */
    private static ListView rules(MainActivity main) {
        return main.findViewById(android.R.id.list);
    }

    /**
     * Builds the first row's view from the adapter, off screen, and reads the text of one child
     * view; the list must have at least one item.
     */
    private static String row(MainActivity main, int view) {
        ListView list = rules(main);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(view)).getText().toString();
    }

    /** The newest rule backup under the folder. */
    private static File find(File folder) {
        // Searches subfolders recursively and returns null when no .a3r file is found. Only a
        // strictly newer file replaces the current one, so on equal times the first one found is
        // kept.
        File found = null;
        for (File file : folder.listFiles()) {
            File candidate = file.isDirectory() ? find(file) : file.getName().endsWith(".a3r") ? file : null;
            if (candidate != null && (found == null || candidate.lastModified() > found.lastModified())) {
                found = candidate;
            }
        }
        return found;
    }

    @Test
    public void screensShowRulesAndOpenFromTheMenu() throws Exception {
        // Closing the runner at the end stops the scheduler and the location lookup service.
        try (KnxGateway gateway = new KnxGateway(0); AppRunner runner = new AppRunner()) {
            ActivityController<MainActivity> controller = runner.startMain();
            MainActivity main = controller.get();
            // The replies to these pushes are not checked here; after quit the scheduler activates
            // the profile and rule, and the list fills.
            try (CommandClient client = new CommandClient("127.0.0.1", runner.serverPort())) {
                client.push("update profile home 1", AppRunner.data("profile.a3p", gateway.getPort()));
                client.push("push rule evening 1", AppRunner.data("rule.json", 0));
                client.send("quit");
            }
            // Waits up to 10 s until the adapter exists, holds exactly one rule, and shows a
            // non-empty criterion in the first row.
            assertTrue(runner.await(() -> rules(main).getAdapter() != null && rules(main).getAdapter().getCount() == 1
                    && row(main, R.id.rule_criterion).length() > 0, 10000));
            assertEquals("Hall light all day", row(main, R.id.rule_name));
            // The expected texts are in English with 12-hour times, as the test's locale renders
            // them.
            assertEquals("If between 12:00 AM and 12:00 AM (next day)", row(main, R.id.rule_criterion));
            assertEquals("then switch Hall light on", row(main, R.id.rule_actions));
            assertEquals(main.getString(R.string.ecobutler_status_running),
                    ((TextView) main.findViewById(R.id.connectionStatusTextView)).getText().toString());

            // A tapped rule opens its details, where it is turned off.
            ListView list = rules(main);
            // Robolectric only records the started intent on the shadow, so the details screen is
            // built from that intent by hand.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            RuleDetailsActivity details = Robolectric.buildActivity(RuleDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            assertTrue(runner.await(() -> "Hall light all day".equals(((TextView) details.findViewById(R.id.rule_details_name)).getText().toString())
                    && ((android.view.ViewGroup) details.findViewById(R.id.rule_details_entries)).getChildCount() > 0, 10000));
            details.findViewById(R.id.rule_details_enabled).performClick();
            // The enabled toggle is checked through RuleManager: the first rule of the active
            // profile must turn disabled.
            assertTrue(runner.await(() -> !RuleManager.INSTANCE.getRules(RuleManager.INSTANCE.getActiveProfile()).iterator().next().isEnabled(), 10000));

            // Menu items that start activities are checked only by the class name in the started
            // intent; those screens are not created.
            assertTrue(shadowOf(main).clickMenuItem(R.id.action_preferences));
            assertEquals(PreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertTrue(shadowOf(main).clickMenuItem(R.id.action_enter_credentials));
            assertEquals(CredentialsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // Logging is switched on before the menu opens the log dialog, whose switch is
            // expected to be on below.
            AndroidLogger.Companion_2.setLoggingPreference(true);
            for (int item : new int[] {R.id.action_about, R.id.action_log, R.id.action_show_event_log}) {
                assertTrue(shadowOf(main).clickMenuItem(item));
                // The dialogs are shown as fragments, so the main looper is pumped after each
                // click before the next fragment is looked up by its tag.
                runner.pump();
            }
                        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("logging"));
            // The event log's entries are the items of its AlertDialog. Any entry containing the
            // activation text is enough, whatever its position.
            DialogFragment events = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("event_log");
            ListView entries = ((AlertDialog) events.getDialog()).getListView();
            boolean activated = false;
            for (int i = 0; i < entries.getAdapter().getCount(); i++) {
                activated |= entries.getAdapter().getItem(i).toString().contains("Rule activated: Hall light all day");
            }
            assertTrue(activated);
            // The About dialog's privacy policy link.
            java.util.ArrayList<View> links = new java.util.ArrayList<>();
            ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(AboutDialog.class.getName())).getDialog().getWindow()
                    .getDecorView().findViewsWithText(links, "Privacy policy", View.FIND_VIEWS_WITH_TEXT);
            links.get(0).performClick();
            assertEquals("https://policy.example/privacy-policy", shadowOf(main).getNextStartedActivity().getDataString());
            // File logging stays on with the storage permission the app asked for; Send mails the
            // support text with the version and the rules.
            View log = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("logging")).requireView();
            assertTrue(((Switch) log.findViewById(R.id.toggleLoggingSwitch)).isChecked());
            // The viewer's lines are the newest ones: an older day's file gives none of the last.
            org.slf4j.LoggerFactory.getLogger("ScreensTest").info("newest");
            // The line logged just before ensures that a current log file exists. The older file
            // goes into that file's folder, with a name for an earlier hour.
            File older = new File(AndroidLogger.getAllLogFiles().get(0).getParentFile(), "2000-01-01-00.log");
            java.nio.file.Files.write(older.toPath(), "older day".getBytes());
            assertFalse(AndroidLogger.Companion_2.getLastLogEntries(1).contains("older day"));
            // Send takes the newest files first, so an older archive past the 5 MiB budget is left out.
            java.nio.file.Files.write(new File(older.getParentFile(), "1999-12-31-00.log.gz").toPath(), new byte[6 << 20]);
            // 6 << 20 is 6 MiB of zeros, which is over the 5 MiB budget on its own, so the archive
            // can only be included by exceeding it.
            log.findViewById(R.id.sendButton).performClick();
            Intent[] mail = new Intent[1];
            // The one-element array carries the intent out of the lambda. Each poll takes the next
            // started intent off the queue, skipping any that is not ACTION_SEND.
            assertTrue(runner.await(() -> (mail[0] = shadowOf(main).getNextStartedActivity()) != null && Intent.ACTION_SEND.equals(mail[0].getAction()), 10000));
            String text = mail[0].getStringExtra(Intent.EXTRA_TEXT);
            // The mail body must hold the version section and, under the Rules heading, the rule's
            // toString.
            assertTrue(text, text.contains("Version information:\nScheduler version") && text.contains("Rules:\n------\nCriterionRule{name: Hall light all day"));

            // The preferences, where the location entry opens the set location screen.
            PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            // The preference fragment is taken as the screen's first fragment; the activity that
            // the location entry starts is again checked only by class name.
            androidx.preference.PreferenceFragmentCompat fragment = (androidx.preference.PreferenceFragmentCompat)
                    preferences.getSupportFragmentManager().getFragments().get(0);
            assertTrue(fragment.findPreference("timestampTargetAddress") instanceof com.dalrovia.droidcontrol.schedule.preferences.KnxGroupAddressPreference);
            fragment.findPreference("location").performClick();
            assertEquals(SetLocationActivity.class.getName(), shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());

            // The IP lookup reaches AppRunner's local service at 47.07, 15.44; once a location is
            // known, the latitude field opens prefilled with it.
            assertTrue(runner.await(() -> LocationProvider.INSTANCE.getLocation() != null, 15000));
            SetLocationActivity location = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
            assertEquals("47.07", ((EditText) location.findViewById(R.id.latitudeText)).getText().toString()); // the IP lookup's
            ((EditText) location.findViewById(R.id.latitudeText)).setText("91");
            ((EditText) location.findViewById(R.id.longitudeText)).setText("16.4");
            // Latitude 91 lies outside -90 to 90, so OK stays disabled. After it is changed to
            // 48.2, the click stores the pair in Settings2.
            assertFalse(location.findViewById(R.id.buttonOk).isEnabled());
            ((EditText) location.findViewById(R.id.latitudeText)).setText("48.2");
            location.findViewById(R.id.buttonOk).performClick();
            Location2 stored = Settings2.Companion.getLocation();
            assertEquals(48.2, stored.getLatitude(), 1e-9);
            assertEquals(16.4, stored.getLongitude(), 1e-9);

            // The rules exported as an .a3r backup; the data wiped; the backup imported back into
            // the profile pushed again.
            assertTrue(shadowOf(main).clickMenuItem(R.id.action_export_rules));
            // The search is recursive, so the newest .a3r file anywhere under the external files
            // folder is taken as the export.
            File backup = find(runner.app.getExternalFilesDir(null));
            assertNotNull(backup);
            assertTrue(shadowOf(main).clickMenuItem(R.id.action_wipe));
            // The wipe asks for confirmation; clickPositive taps the positive button of the latest
            // dialog, and then the list empties.
            AppRunner.clickPositive();
            assertTrue(runner.await(() -> rules(main).getAdapter().getCount() == 0, 10000));
            // The profile is pushed again on a new connection, and the import below first waits
            // for an active profile.
            try (CommandClient client = new CommandClient("127.0.0.1", runner.serverPort())) {
                assertEquals("200 Data imported successfully", client.push("update profile home 1", AppRunner.data("profile.a3p", gateway.getPort())));
                client.send("quit");
            }
            assertTrue(runner.await(() -> RuleManager.INSTANCE.getActiveProfile() != null, 10000));
            // A new MainActivity opened with an ACTION_VIEW intent for the backup file asks to
            // import it; the dialog is polled until it shows, then accepted.
            MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup)).setClass(runner.app, MainActivity.class)).setup().get();
            assertTrue(runner.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
            AppRunner.clickPositive();
            // The imported rule must be both in RuleManager's active profile and in the new
            // activity's list.
            assertTrue(runner.await(() -> RuleManager.INSTANCE.getRules(RuleManager.INSTANCE.getActiveProfile()).size() == 1
                    && rules(opened).getAdapter().getCount() == 1, 10000));
            assertEquals("Hall light all day", row(opened, R.id.rule_name));
        }
    }
}
