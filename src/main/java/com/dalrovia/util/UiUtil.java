package com.dalrovia.util;

import com.dalrovia.aycontrol.scheduler.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.analytics.AppContext;
import com.dalrovia.droidcontrol.license.LicenseManager;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("CheckResult")
public final class UiUtil {

    /**
     * Shared instance; the static bridge methods below take it as a parameter so listeners can
     * reach private senders.
     */
    public static final UiUtil INSTANCE = new UiUtil();

    private static final Logger LOG = LoggerFactory.getLogger("UiUtil");

    private UiUtil() {
    }

    /**
     * Shows a dialog with given [title] and [message]. Runs the dialog on the given
     * [Activity.runOnUiThread] to make sure it is shown in the UI even if calling from another
     * thread.
     *
     * The dialog can be hidden by clicking the close button.
     */
    public static void showDialog(Activity activity, String title, String message, Runnable runnable) {
        // runOnUiThread runs at once when already on the UI thread, otherwise it posts; a null
        // runnable leaves the close button only dismissing the dialog.
        activity.runOnUiThread(new ShowDialogRunnable(activity, title, message, runnable));
    }

    /**
     * Shows a dialog with given [titleResId] and [messageResId] resources. Runs the dialog on the given
     * [Activity.runOnUiThread] to make sure it is shown in the UI even if calling from another
     * thread.
     *
     * The dialog can be hidden by clicking the close button.
     */
    public static void showErrorResDialog(Activity activity, @StringRes int messageResId) {
        showErrorResDialog(activity, R.string.titleError, messageResId);
    }

    public static void showErrorResDialog(Activity activity, @StringRes int titleResId, @StringRes int messageResId) {
        // An invalid resource id throws Resources.NotFoundException before any dialog is built.
        String title = activity.getString(titleResId);
        String message = activity.getString(messageResId);
        showDialog(activity, title, message, null);
    }

    /**
     * Shows an error dialog with "Error" as title and given [message].
     *
     * The dialog can be hidden by clicking the close button.
     */
    public static void showErrorDialog(Activity activity, String message) {
        String title = activity.getString(R.string.titleError);
        showDialog(activity, title, message, null);
    }

    /**
     * Show a confirmation dialog with the specified [title] and [message].
     * The positive and negative button labels are specified by [positiveButtonLabel] and [negativeButtonLabel].
     *
     * The dialog can be dismissed by clicking one of the buttons.
     *
     * @param context the context
     * @param title the dialog title
     * @param message the dialog message
     * @param positiveButtonLabel the label of the positive button (e.g. "Yes", "OK")
     * @param negativeButtonLabel the label of the negative button (e.g. "No", "Cancel")
     * @param onConfirmClickListener the encapsulated action that will be executed when the positive button is pressed
     * @param onCancelClickListener the encapsulated action that will be executed when the negative button is pressed
     */
    public static void showConfirmDialog(Context context, String title, String message, String positiveButtonLabel,
                                        String negativeButtonLabel,
                                        DialogInterface.OnClickListener onConfirmClickListener,
                                        DialogInterface.OnClickListener onCancelClickListener) {

        // The wrapper applies R.style.AlertDialogTheme as the dialog theme whatever the calling context's
        // theme is.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogTheme));
        AlertDialog dialog = builder.create();
        dialog.setIcon(ContextCompat.getDrawable(context, R.drawable.alert));
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Back and outside taps are ignored, so only a button closes it; a null listener still
        // dismisses the dialog.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonLabel, onConfirmClickListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonLabel, onCancelClickListener);
        dialog.show();
    }

    /**
     * Show a confirmation dialog with the specified [titleResId] and [messageResId] string resources.
     * The positive and negative button labels are specified by [positiveButtonLabelResId] and [negativeButtonLabelResId].
     *
     * The dialog can be dismissed by clicking one of the buttons.
     *
     * @param context the context
     * @param titleResId the string resource for the dialog title
     * @param messageResId the string resource for the dialog message
     * @param positiveButtonLabelResId the string resource for the label of the positive button  (e.g. "Yes", "OK")
     * @param negativeButtonLabelResId the string resource for the label of the negative button  (e.g. "No", "Cancel")
     * @param onConfirmClickListener the encapsulated action that will be executed when the positive button is pressed
     * @param onCancelClickListener the encapsulated action that will be executed when the negative button is pressed
     */
    public static void showConfirmDialogRes(Context context, @StringRes int titleResId, @StringRes int messageResId,
                                           @StringRes int positiveButtonLabelResId, @StringRes int negativeButtonLabelResId,
                                           DialogInterface.OnClickListener onConfirmClickListener,
                                           DialogInterface.OnClickListener onCancelClickListener) {
        // A null context shows nothing and calls no listener.
        if (context == null) {
            return;
        }

        String title = context.getString(titleResId);
        String message = context.getString(messageResId);
        String positiveButtonLabel = context.getString(positiveButtonLabelResId);
        String negativeButtonLabel = context.getString(negativeButtonLabelResId);
        showConfirmDialog(context, title, message, positiveButtonLabel, negativeButtonLabel, onConfirmClickListener, onCancelClickListener);
    }

    /**
     * Show a confirmation dialog to export the given [file] via email.
     *
     * @param context the context
     * @param file the file to export
     */
    public static void showExportDialog(Context context, File file) {
        String title = context.getString(R.string.exportDialogTitle);
        String format = context.getString(R.string.exportDialogFormat);
        // The format string must take two %s arguments, path first and footer second; e.g.
        // /x/cache/exports/a.json becomes "exports/a.json".
        String message = String.format(format, getRelativePath(file), context.getString(R.string.exportEmailBodyFooter));
        String buttonEmail = context.getString(R.string.exportDialogEmailButton);
        String buttonClose = context.getString(R.string.closeButton);
        // Null cancel listener: the close button only dismisses.
        showConfirmDialog(context, title, message, buttonEmail, buttonClose, new ExportEmailClickListener(context, file), null);
    }

    /**
     * Show a confirmation dialog to export the given rule [file] via email.
     *
     * @param context the context
     * @param file the file to export
     */
    public static void showRuleExportDialog(Context context, File file) {
        String title = context.getString(R.string.ruleExportDialogTitle);
        String format = context.getString(R.string.ruleExportDialogFormat);
        String message = String.format(format, getRelativePath(file), context.getString(R.string.ruleExportEmailBodyFooter));
        String buttonEmail = context.getString(R.string.ruleExportEmailButton);
        String buttonClose = context.getString(R.string.closeButton);
        // Same dialog as showExportDialog, but the email step catches a missing email app.
        showConfirmDialog(context, title, message, buttonEmail, buttonClose, new ExportEmailCheckedClickListener(context, file), null);
    }

    /**
     * Called by {@link ExportEmailClickListener} to send the export email.
     */
    public static final void sendExportEmail(UiUtil uiUtil, Context context, File file) {
        // Static bridge so ExportEmailClickListener can reach the private sender.
        uiUtil.sendExportEmailIntent(context, file);
    }

    /**
     * Called by {@link ExportEmailCheckedClickListener} to send the rule export email.
     */
    public static final void sendExportEmailChecked(UiUtil uiUtil, Context context, File file) {
        // Static bridge so ExportEmailCheckedClickListener can reach the private sender.
        uiUtil.sendExportEmailIntentChecked(context, file);
    }

    /**
     * Send an export email. If the [file] is not located in a shared directory, a copy is created in a shared directory.
     *
     * @param context the context
     * @param file the file to export
     */
    private static void sendExportEmailIntent(Context context, File file) {
        // Null when copying into the shared directory fails; passed on unchanged.
        Uri uri = getShareUri(file);
        String subject = context.getString(R.string.exportEmailSubject);
        String body = context.getString(R.string.exportEmailBodyPrefix) + "\n\n" +
                context.getString(R.string.exportEmailBodyFooter);
        // Recipient is empty; the attachment is declared as application/json.
        Intent emailIntent = IntentUtil.INSTANCE.createEmailIntent(subject, body, "", uri, "application/json");
        context.startActivity(emailIntent);
    }

    /**
     * Send a rule export email. If the [file] is not located in a shared directory, a copy is created in a shared directory.
     * Shows a toast if no email app is available.
     *
     * @param context the context
     * @param file the file to export
     */
    private static void sendExportEmailIntentChecked(Context context, File file) {
        Uri uri = getShareUri(file);
        String subject = context.getString(R.string.ruleExportEmailSubject);
        String body = context.getString(R.string.ruleExportEmailBodyPrefix) + "\n\n" +
                context.getString(R.string.ruleExportEmailBodyFooter);
        Intent emailIntent = IntentUtil.INSTANCE.createEmailIntent(subject, body, "", uri, "application/json");

        try {
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            // showToast does nothing on a thread without a Looper, so off such threads the failure
            // is silent.
            showToast(context, context.getString(R.string.exportErrorNoEmailApp), Toast.LENGTH_LONG);
        }

    }

    /**
     * Get the file provider authority (used for [FileProvider.getUriForFile])
     */
    private static String getFileProviderAuthority() {
        // Result is "<package>.<suffix>", e.g. "com.example" and "fileprovider" give
        // "com.example.fileprovider"; it must match the FileProvider authority declared for the
        // app.
        Context appContext = AppContext.getContext();
        String authoritySuffix = appContext.getString(R.string.fileProviderSuffix);
        return appContext.getPackageName() + "." + authoritySuffix;
    }

    /**
     * Get the relative path of a file by using only the last parent directory and the filename.
     * @param file the file
     * @return the relative path
     */
    private static String getRelativePath(File file) {
        // Keeps only the last directory: "/x/exports/a.json" gives "exports/a.json", a bare
        // "a.json" gives "a.json", and "/a.json" gives "/a.json" because the root's name is empty.
        File parentFile = file.getParentFile();
        String parentDirectory = parentFile != null ? parentFile.getName() : null;
        return parentDirectory != null ? parentDirectory + "/" + file.getName() : file.getName();
    }

    /**
     * Show a simple toast with the specified [duration] and [message].
     */
    public static void showToast(Context context, String message, int duration) {
        // Toast.makeText throws on a thread without a Looper, so such calls are dropped instead.
        if (Looper.myLooper() != null) {  // only if the current thread has a Looper
            Toast toast = Toast.makeText(context, message, duration);
            // Only below API 27 is the text forced to white.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                setToastTextWhite(toast);
            }
            toast.show();
        }
    }

    /**
     * getView is deprecated; both null checks keep this a no-op when the view or its message
     * TextView is absent.
     */
    @SuppressWarnings("deprecation")
    private static void setToastTextWhite(Toast toast) {
        View view = toast.getView();
        if (view != null) {
            TextView text = view.findViewById(android.R.id.message);
            if (text != null) {
                text.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Show a simple toast with the specified [duration] and [messageResId] string resource.
     */
    public static void showToastResource(Context context, @StringRes int messageResId, int duration) {
        showToast(context, context.getString(messageResId), duration);
    }

    /**
     * Copy the [file] to the shared directory if it is not already there and get a Uri for sharing based on the [FileProvider].
     */
    public static Uri getShareUri(File file) {
        Context context = AppContext.getContext();
        // Files already in the shared directory are used in place; others are copied first, and a
        // failed copy returns null.
        File shareFile = isInSharedDirectory(file) ? file : copyToCacheDir(file);
        if (shareFile != null) {
            String authority = getFileProviderAuthority();
            // FileProvider throws IllegalArgumentException if shareFile lies outside the paths
            // configured for this authority.
            return FileProvider.getUriForFile(context, authority, shareFile);
        } else {
            return null;
        }
    }

    /**
     * Copy a file to the shared directory "[R.string.cacheDirName]" in the app's cache directory.
     */
    private static File copyToCacheDir(File file) {
        Context context = AppContext.getContext();
        String fileName = file.getName();

        // Must match the directory built in isInSharedDirectory, or files already shared would be
        // copied again.
        File sharedDirectory = new File(context.getCacheDir(), context.getString(R.string.cacheDirName));
        // Only the file name is kept, so two sources with the same name map to the same target
        // path.
        File shareFile = new File(sharedDirectory, fileName);
        File shareFileParent = shareFile.getParentFile();
        if (shareFileParent != null && !shareFileParent.isDirectory()) {
            // Directory creation failure is logged and reported as null, the same as a copy
            // failure.
            if (!shareFileParent.mkdirs()) {
                LOG.error("Error creating directory " + shareFileParent);
                return null;
            }
        }

        try {
            com.dalrovia.util.fileio.FileUtils.copyFile(file, shareFile);
            return shareFile;
        } catch (IOException e) {
            LOG.error("Error copying file", e);
            return null;
        }
    }

    /**
     * Check if [file] is located in a shared directory. This can be used to create a [FileProvider] Uri
     * for sharing.
     *
     * @return true if [file] is located in a shared directory
     */
    private static boolean isInSharedDirectory(File file) {
        Context context = AppContext.getContext();

        File sharedDirectory = new File(context.getCacheDir(), context.getString(R.string.cacheDirName));
        // Compared by absolute path prefix, without resolving symbolic links.
        return file.getAbsolutePath().startsWith(sharedDirectory.getAbsolutePath());
    }

    /**
     * Show a warning dialog with the given [message].
     *
     * @param activity the activity to show the dialog
     * @param message the message of the dialog
     */
    public static void showWarning(Activity activity, String message) {
        String title = activity.getString(R.string.titleWarning);
        // Null intent: the close button only dismisses the warning.
        showDialogWithIntent(activity, title, message, null);
    }

    /**
     * Show an error or warning dialog with the given [title] and [message]. The close button starts the
     * given intent if it is not null.
     *
     * @param activity the activity to show the dialog
     * @param intent the intent to start when the close button is clicked (can be null for a simple dialog)
     */
    private static void showDialogWithIntent(Activity activity, String title, String message, Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        // The neutral button also dismisses the dialog after the listener runs.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.closeButton),
                new StartIntentClickListener(title, message, activity, intent));

        // touch the last sync time of the license verification
        LicenseManager.INSTANCE.touchLastSync();
        // Not posted to the UI thread, unlike showDialog, so callers must already be on it.
        alertDialog.show();
    }

    /**
     * Make a [TextView] clickable and underlined.
     */
    public static void makeUrl(TextView textView, Function0<Unit> onClick) {
        // Snapshot of the current text; a later setText drops the underline but keeps the click
        // listener.
        SpannableString content = new SpannableString(textView.getText());
        // Underlines the whole text, from 0 to its length; empty text gets a zero-length span.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);
        textView.setOnClickListener(new CallbackClickListener(onClick));
    }

    /**
     * Open the url to the privacy policy page in a web browser.
     */
    public static void openPrivacyPolicy(Context context) {
        String privacyPolicyUrl = "https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(privacyPolicyUrl));
        context.startActivity(intent);
    }


    /**
     * Show the up button on the action bar.
     */
    public static void showHomeButton(AppCompatActivity activity) {
        setHomeButtonEnabled(activity.getSupportActionBar(), true);
    }

    /**
     * Show or hide the up button on the action bar.
     */
    public static void setHomeButton(AppCompatActivity activity, boolean showHomeButton) {
        setHomeButtonEnabled(activity.getSupportActionBar(), showHomeButton);
    }

    /**
     * A theme without an action bar gives null, and the call is then a no-op.
     */
    private static void setHomeButtonEnabled(ActionBar actionBar, boolean showHomeButton) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeButton);
        }
    }

}
