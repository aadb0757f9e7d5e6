/*
 * Base dialog that shows recent log entries and lets the user turn file logging on or off, delete
 * the logs, or send them. onStart binds an adapter over the shared logEntries list and starts
 * LoadLogEntriesTask. That task reads entries in the background and hands them back through
 * onLogEntriesLoaded. onResume wires the buttons: Send runs SendLogTask with a support message,
 * Delete clears the files and reloads, and Close dismisses the dialog. Both tasks hold only weak
 * references, so they drop their results if the fragment or activity is gone. Subclasses only
 * supply getVersionName.
 */
package com.dalrovia.util;

import com.dalrovia.aycontrol.scheduler.R;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.AndroidLogger;

public abstract class BaseLogDialogFragment extends AppCompatDialogFragment {
    public static final Companion Companion;

    /**
     * The listener must be stored before super.show, so that onDismiss can call it however the
     * dialog closes.
     */
    public final void show(FragmentManager fragmentManager, Function0<Unit> dismissListener) {
        this.dismissListener = dismissListener;
        super.show(fragmentManager, "logDialog");
    }

    /**
     * The entries are copied into the existing list rather than replacing it, because the adapter
     * wraps that exact list and would otherwise keep showing stale data.
     */
    private final void onLogEntriesLoaded(List<String> entries) {
        this.logEntries.clear();
        this.logEntries.addAll(entries);
        ArrayAdapter<String> adapter = this.listAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        Button sendButton = (Button) this.getView().findViewById(R.id.sendButton);
        // Send is enabled only when at least one entry was loaded.
        sendButton.setEnabled((boolean) (entries.isEmpty() ^ true));
    }

    /**
     * Send is disabled right away instead of waiting for the reload to report an empty list.
     */
    private final void onDeleteLogs() {
        AndroidLogger.Companion_2.deleteLogFiles();
        this.updateLogView();
        Button sendButton = (Button) this.getView().findViewById(R.id.sendButton);
        sendButton.setEnabled(false);
    }

    /**
     * Dismissing goes through onDismiss, so the dismiss listener runs for the Close button too.
     */
    private final void onClose() {
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Function0<Unit> dismissListener = this.dismissListener;
        if (dismissListener != null) {
            dismissListener.invoke();
        }

    }

    /**
     * Subclasses provide the version string passed to SendLogTask and used to build the support
     * message.
     */
    protected abstract String getVersionName();

    /**
     * Runs on every onResume and replaces any earlier listener, so only one listener is ever
     * attached to the switch.
     */
    private final void initToggleLoggingSwitch() {
        Switch toggleSwitch = (Switch) this.getView().findViewById(R.id.toggleLoggingSwitch);
        toggleSwitch.setOnClickListener(new ToggleLoggingClickListener(toggleSwitch, this));
    }

    /**
     * Changes only what the switch shows, not the stored preference. Because it is a click
     * listener and not a checked-change listener, this programmatic setChecked does not run
     * ToggleLoggingClickListener.
     */
    private final void toggleLogging(boolean enableLogging) {
        Switch toggleSwitch = (Switch) this.getView().findViewById(R.id.toggleLoggingSwitch);
        toggleSwitch.setChecked(enableLogging);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * onStart has already attached the adapter and started loading. This step adds the empty view,
     * the switch listener and the button listeners. The listeners are set only while the fragment
     * has an activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ListView logListView = (ListView) this.getView().findViewById(R.id.logListView);
        logListView.setEmptyView((TextView) this.getView().findViewById(R.id.emptyView));
        this.initToggleLoggingSwitch();
        final FragmentActivity activity = this.getActivity();
        if (activity != null) {
            ((Button) this.getView().findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SendLogTask task = new SendLogTask(activity, BaseLogDialogFragment.this.getVersionName());
                    // The message is built on the UI thread at click time, because
                    // buildMessageText needs the fragment's activity.
                    task.message = BaseLogDialogFragment.this.buildMessageText(BaseLogDialogFragment.this.getVersionName());
                    task.execute(new String[0]);
                }
            });
            ((Button) this.getView().findViewById(R.id.deleteButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    BaseLogDialogFragment.this.onDeleteLogs();
                }
            });
            ((Button) this.getView().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    BaseLogDialogFragment.this.onClose();
                }
            });
        }
    }

    /**
     * Cancelling a running load makes AsyncTask call onCancelled instead of onPostExecute. That
     * closes the progress dialog, and no entries are delivered to a paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.getLogEntriesAsyncTask != null) {
            AsyncTask task = this.getLogEntriesAsyncTask;
            if ((task != null ? task.getStatus() : null) == AsyncTask.Status.RUNNING) {
                AsyncTask runningTask = this.getLogEntriesAsyncTask;
                if (runningTask != null) {
                    runningTask.cancel(true);
                }
            }
        }

    }

    /**
     * This step attaches the adapter, shows the stored logging preference on the switch, and then
     * may turn logging off. If storage-write permission is missing, it requests the permission and
     * disables logging. If permission is granted but storage was not mounted, it shows an error
     * and disables logging.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(-1, -1);
            }
        }

        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            this.listAdapter = new ArrayAdapter<>(activity, R.layout.log_list_item, this.logEntries);
            ListView logListView = (ListView) this.getView().findViewById(R.id.logListView);
            logListView.setAdapter(this.listAdapter);
            ListView stackedListView = (ListView) this.getView().findViewById(R.id.logListView);
            // Stacking from the bottom keeps the newest entries, at the end of the list, in view.
            stackedListView.setStackFromBottom(true);
            this.toggleLogging(AndroidLogger.Companion_2.getLoggingPreference());
            PermissionHandler permissionHandler = PermissionHandler.INSTANCE;
            AppPermission requiredPermission = AppPermission.WRITE_EXTERNAL_STORAGE;
            if (!permissionHandler.hasPermission(requiredPermission)) {
                permissionHandler.handlePermissions(activity, requiredPermission);
                this.disableLogging();
            } else if (!this.isExternalStorageMounted) {
                this.showSdCardErrorMessage();
                this.disableLogging();
            }

            // Entries are loaded even when logging was just disabled, so existing log files are
            // still shown.
            this.updateLogView();
        }

    }

    /**
     * Unlike toggleLogging, this also saves the preference, so logging stays off after the dialog
     * closes.
     */
    private final void disableLogging() {
        this.toggleLogging(false);
        AndroidLogger.Companion_2.setLoggingPreference(false);
    }

    /**
     * Each call starts a new task and replaces the stored reference, so onPause can cancel only
     * the most recent load.
     */
    final void updateLogView() {
        LoadLogEntriesTask task = new LoadLogEntriesTask(this);
        this.getLogEntriesAsyncTask = task;
        if (task != null) {
            task.execute(new Void[0]);
        }
    }

    final void showSdCardErrorMessage() {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            UiUtil.INSTANCE.showErrorResDialog(activity, R.string.sdCardErrorTitle, R.string.sdCardErrorMessage);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.log_dialog, container, false);
    }

    /**
     * Returns an empty string when the fragment has no activity or the helper returns null, so
     * SendLogTask never gets a null message from here.
     */
    public String buildMessageText(String versionName) {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            String message = LogUtil.LogHelper.buildSupportMessage(activity, versionName);
            if (message != null) {
                return message;
            }
        }

        return "";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature must run before the window's content is set, which is why it happens
            // while the dialog is being created.
            window.requestFeature(1);
        }

        return dialog;
    }

    static {
        Companion = new Companion();
    }

    private static final Logger logger = LoggerFactory.getLogger("BaseLogDialogFragment");

    private static final String TAG_LOG_DIALOG = "logDialog";

    private static final int LOG_LINES = 8192;

    /**
     * Kept only so onPause can cancel the load while it is still running.
     */
    private LoadLogEntriesTask getLogEntriesAsyncTask;

    /**
     * The adapter's backing list. It is only changed in place, on the UI thread, by
     * onLogEntriesLoaded.
     */
    private final ArrayList<String> logEntries = new ArrayList<>();

    private ArrayAdapter<String> listAdapter;

    private Function0<Unit> dismissListener;

    /**
     * Read once when the fragment object is constructed, so later mounting or unmounting is not
     * noticed while this instance lives.
     */
    final boolean isExternalStorageMounted = Intrinsics.areEqual(Environment.getExternalStorageState(), "mounted");

    /**
     * Loads log entries off the UI thread, showing a progress dialog while it works. On success it
     * delivers the entries to the fragment. On a read failure it shows a toast, logs the error and
     * dismisses the whole dialog.
     */
    public static final class LoadLogEntriesTask extends AsyncTask<Void, Void, List<String>> {
        private final WeakReference<BaseLogDialogFragment> dialogFragmentRef;

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to the UI-thread callbacks.
         */
        private IOException exception;

        private ProgressDialog progressDialog;

        /**
         * No progress dialog is shown if the fragment or its activity is already gone; the
         * callbacks then skip dismissing it.
         */
        @Override
        protected void onPreExecute() {

            BaseLogDialogFragment dialogFragment = this.dialogFragmentRef.get();
            if (dialogFragment != null) {
                FragmentActivity activity = dialogFragment.getActivity();
                if (activity != null) {
                    ProgressDialog dialog = new ProgressDialog(activity);
                    dialog.setMessage(activity.getString(R.string.loadingLogMessage));
                    dialog.show();
                    this.progressDialog = dialog;
                }
            }

        }

        @Override
        protected void onPostExecute(List<String> result) {

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            BaseLogDialogFragment dialogFragment = this.dialogFragmentRef.get();
            FragmentActivity activity = dialogFragment != null ? dialogFragment.getActivity() : null;
            // After a read error the empty fallback list is ignored and the dialog is closed
            // instead of showing an empty log.
            if (this.exception != null) {
                if (activity != null) {
                    UiUtil.showToastResource(activity, R.string.logReadErrorMessage, Toast.LENGTH_SHORT);
                }

                BaseLogDialogFragment.logger.error("Error reading log.", this.exception);
                DialogFragment fragmentToDismiss = this.dialogFragmentRef.get();
                if (fragmentToDismiss != null) {
                    fragmentToDismiss.dismiss();
                }

            } else {
                dialogFragment = this.dialogFragmentRef.get();
                if (dialogFragment != null) {
                    dialogFragment.onLogEntriesLoaded(result);
                }

            }
        }

        /**
         * Requests the same count as LOG_LINES. An IOException is recorded for onPostExecute, and
         * an empty list is returned instead of throwing.
         */
        @Override
        protected List<String> doInBackground(Void... params) {

            List<String> lastLogEntries;
            try {
                lastLogEntries = AndroidLogger.Companion_2.getLastLogEntries(8192);
            } catch (IOException e) {
                this.exception = e;
                lastLogEntries = CollectionsKt.emptyList();
            }

            return lastLogEntries;
        }

        /**
         * Runs instead of onPostExecute after onPause cancels the task, so the progress dialog
         * still gets closed.
         */
        @Override
        protected void onCancelled(List<String> result) {

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }

        /**
         * The weak reference lets a finished task do nothing if the fragment has been destroyed
         * meanwhile.
         */
        public LoadLogEntriesTask(BaseLogDialogFragment dialogFragment) {
            super();
            this.dialogFragmentRef = new WeakReference<>(dialogFragment);
        }
    }

    /**
     * Gathers the log files, turns them into one Uri and opens an email with that Uri and the
     * support message. If that fails, it tells the user and copies the message to the clipboard so
     * it can still be sent by hand.
     */
    public static final class SendLogTask extends AsyncTask<String, Void, Uri> {
        private final String versionName;

        private final WeakReference<Activity> activityRef;

        private ProgressDialog progressDialog;

        /**
         * Assigned directly by the fragment after construction and before execute.
         */
        private String message;

        private Exception exception;

        /**
         * Set in doInBackground and read in onPostExecute to tell "no log files" apart from a
         * failure.
         */
        private List<? extends File> logFiles;

        @Override
        protected void onPreExecute() {

            Activity activity = this.activityRef.get();
            if (activity != null) {
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getString(R.string.sendingLogMessage));
                dialog.show();
                this.progressDialog = dialog;
            }

        }

        @Override
        protected void onPostExecute(Uri result) {

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            Activity activity = this.activityRef.get();
            if (activity == null) {
                BaseLogDialogFragment.logger.warn("Could not send email, Activity is null");
            } else {
                if (result == null) {
                    if (this.logFiles.isEmpty()) {
                        String noLogFilesText = activity.getString(R.string.errorNoLogFiles);
                        UiUtil.INSTANCE.showToast(activity, noLogFilesText, Toast.LENGTH_LONG);
                        return;
                    }

                    BaseLogDialogFragment.logger.error("Error sending log file", this.exception);
                    UiUtil.INSTANCE.showToast(activity, activity.getString(R.string.errorCouldNotOpenMailApp), Toast.LENGTH_LONG);
                    LogUtil.LogHelper.copyToClipboard(activity, this.message);
                }

                if (result != null) {
                    LogUtil.LogHelper.sendLogEmail(activity, this.versionName, result, this.message);
                }

            }
        }

        @Override
        protected Uri doInBackground(String... params) {

            // The message is the fragment's buildMessageText, set before the task runs.
            try {
                this.logFiles = LogUtil.LogHelper.getLogFiles();

                if (this.logFiles.isEmpty()) {
                    return null;
                }

                // The first file's parent folder is passed along with the whole list to build the
                // Uri.
                File parentFolder = this.logFiles.get(0).getParentFile();
                if (parentFolder == null) {
                    return null;
                }

                return LogUtil.LogHelper.getLogUri(parentFolder, this.logFiles);
            } catch (IOException e) {
                this.exception = e;
                return null;
            }
        }

        /**
         * Only the activity is held weakly; the version name is a plain string and is kept
         * directly.
         */
        public SendLogTask(Activity activity, String versionName) {
            super();
            this.versionName = versionName;
            this.activityRef = new WeakReference<>(activity);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
