/*
 * Runs a sign-in and device registration wizard whose steps are children of a ViewFlipper: an
 * account step (email and password), a list of already registered devices, and a device name step.
 * Next on the account step starts LicenseTask; a NOTFOUND status hands over to LoginTask, whose
 * device list is shown only when the account is full and is otherwise skipped straight to the
 * naming step. The naming step then either registers a new installation (DeviceNameTask) or
 * replaces the chosen device (DeviceRegistrationTask), and both rerun LicenseTask, whose success
 * installs the license and finishes with RESULT_OK. The background tasks reach the activity
 * through weak references and share its single progress dialog, while currentView, resetMode,
 * pendingNextStep, devices and selectedDevice carry wizard state between steps.
 */
package com.dalrovia.droidcontrol.license

import com.dalrovia.aycontrol.scheduler.R
import android.app.Activity
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.databinding.DataBindingUtil
import app.portal.client.DeviceInfo
import app.portal.client.DevicesResponse
import app.portal.client.LicenseResponse
import app.portal.client.PortalClient
import app.portal.client.PortalStatus
import app.portal.client.StatusCode
import app.profile.LocaleUpdater
import app.profile.model.ConfiguredLocaleProvider
import app.core.widget.ItemArrayAdapter
import com.dalrovia.util.UiUtil
import com.dalrovia.util.databinding.CredentialsBinding
import org.slf4j.LoggerFactory
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Arrays

class CredentialsActivity : AppCompatActivity() {

    private lateinit var binding: CredentialsBinding

    /**
     * Cached visible child of the flipper, refreshed only by updateNavigation; every step check
     * compares its id, so it must be refreshed after each flip.
     */
    private var currentView: View? = null
    // true when the device list step was skipped, so going back skips it as well
    private var pendingNextStep = false
    /**
     * Set once the user moves on from the device list, so the naming step replaces the chosen
     * installation instead of registering a new one.
     */
    private var resetMode = false
    /**
     * Devices last returned by the portal, kept so isDeviceNameTaken can reject a name that is
     * already in use on the account.
     */
    private var devices: Set<DeviceInfo>? = null
    /**
     * Device picked in the list; it is left out of the name clash check, so its own name may be
     * reused, and it is cleared when the user backs out of the list step.
     */
    private var selectedDevice: DeviceInfo? = null
    /**
     * Created at the end of onCreate and shared by the background tasks through showProgress and
     * dismissProgress.
     */
    private var progressDialog: ProgressDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before the layout is inflated, so the strings resolved during setup use the
        // configured locale.
        LocaleUpdater.instance.updateLocale(this)

        binding = DataBindingUtil.setContentView<CredentialsBinding>(
            this, R.layout.credentials

        )
        // binding.license must be set before readLoginExtras, which falls back to its password and
        // may replace it.
        binding.license = LicenseManager.credentials
        readLoginExtras()
        setButtonCallbacks()
        prefillDeviceName()
        // The header is added here once; because of it, list click positions are offset by one in
        // showDeviceList.
        prepareDeviceList()
        // Must run after setContentView and the text setup: it reads the flipper's current child
        // and validates that step at once, setting the Next button state and error text.
        updateNavigation()
        setupTextWatchers()
        progressDialog = ProgressDialog(this).apply {
            setMessage(getString(R.string.fetching_license))
        }
    }

    /**
     * Email and password extras are removed right after they are read, so a later read of this
     * same intent does not apply them again. An empty or missing password falls back to the
     * password already in the binding.
     */
    private fun readLoginExtras() {
        if (intent.hasExtra("email") || intent.hasExtra("password")) {
            val email = intent.getStringExtra("email")
            intent.removeExtra("email")
            var password = intent.getStringExtra("password")
            intent.removeExtra("password")
            // Relies on binding.license having been set in onCreate; a null value there would
            // throw.
            if (password == null || password.isEmpty()) password = binding.license!!.password
            applyCredentials(email, password)
        }
    }

    /**
     * A null or empty email leaves the current credentials untouched, while a null password is
     * passed through as is.
     */
    private fun applyCredentials(email: String?, password: String?) {
        val email = email
        if (email != null && email.isNotEmpty()) {
            binding.license = Credentials(email, password)
        }
    }

    private fun setButtonCallbacks() {
        findViewById<View>(R.id.buttonCredentialsNext).setOnClickListener { advanceStep() }
        findViewById<View>(R.id.buttonCredentialsBack).setOnClickListener { navigateBack() }
        val view = findViewById<TextView>(R.id.textViewCredentialsPrivacyPolicy)
        UiUtil.makeUrl(view) { UiUtil.openPrivacyPolicy(this@CredentialsActivity) }
        val resetView = findViewById<TextView>(R.id.textViewCredentialsResetPassword)
        // The reset link does not send anything at once; it first checks the email field and then
        // asks for confirmation.
        UiUtil.makeUrl(resetView) { confirmPasswordReset() }
    }

    private fun prepareDeviceList() {
        val listView = findViewById<ListView>(R.id.listViewCredentialsDevices)
        listView.addHeaderView(layoutInflater.inflate(R.layout.credentials_devices_header, listView, false))
    }

    /**
     * Defaults the name to the hardware model, adding a suffix when the package name contains
     * "schedule"; for a model "X1" that gives "X1 EcoButler".
     */
    private fun prefillDeviceName() {
        var deviceName = android.os.Build.MODEL
        val packageName = applicationContext?.packageName
        if (packageName != null && packageName.contains("schedule")) {
            deviceName += " EcoButler"
        }
        findViewById<EditText>(R.id.editTextCredentialsDeviceName).setText(deviceName)
    }

    /**
     * A single watcher is shared by all three fields, so an edit to any of them revalidates
     * whichever step is visible, even if the edited field is on another step.
     */
    private fun setupTextWatchers() {
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateNextButton()
            }
            override fun afterTextChanged(s: Editable) {}
        }
        val editsList = listOf(
            findViewById<EditText>(R.id.editTextCredentialsEmail),
            findViewById<EditText>(R.id.editTextCredentialsPassword),
            findViewById<EditText>(R.id.editTextCredentialsDeviceName)
        )
        for (editText in editsList.toTypedArray()) {
            editText.addTextChangedListener(watcher)
            // The Done key acts like Next only while Next is enabled; the keyboard is then hidden
            // and the action is consumed. Otherwise false is returned and the editor's default
            // handling runs.
            editText.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
                var consumed = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val nextButton = findViewById<Button>(R.id.buttonCredentialsNext)
                    if (nextButton.isEnabled) {
                        advanceStep()
                        consumed = true
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(editText.windowToken, 0)
                    }
                }
                consumed
            })
        }
    }

    private val isOnEmailStep get() = currentView?.id == firstStepId

    /**
     * Each validator also writes its own error text into the shared message view as a side effect,
     * which updateNextButton then shows or hides. A child with any other id throws.
     */
    private fun isCurrentStepValid(): Boolean {
        val current = currentView!!
        when (current.id) {
            firstStepId -> return isEmailStepValid
            R.id.layoutCredentialsDeviceName -> return isDeviceNameValid
            R.id.layoutCredentialsDevices -> return isDeviceSelected
        }
        throw IllegalStateException("Unhandled view in viewFlipperCredentials: $current")
    }

    /**
     * Refreshes currentView before anything reads it; on the first step the Back button is
     * labelled Cancel, because pressing it there leaves the activity.
     */
    private fun updateNavigation() {
        val vf = findViewById<ViewFlipper>(R.id.viewFlipperCredentials)
        currentView = vf.currentView
        findViewById<Button>(R.id.buttonCredentialsBack).setText(if (isOnEmailStep) R.string.cancel else R.string.back)
        updateNextButton()
    }

    private fun updateNextButton() {
        val valid = isCurrentStepValid()
        findViewById<Button>(R.id.buttonCredentialsNext).isEnabled = valid
        findViewById<TextView>(R.id.textViewCredentialsErrorMessage).visibility =
            if (valid) View.GONE else View.VISIBLE
    }

    /**
     * On the account step this cancels the activity. On any other step it slides back one child,
     * or two when pendingNextStep shows the device list was skipped, so that after an automatic
     * jump from account to naming, Back returns to the account step.
     */
    private fun navigateBack() {
        if (isOnEmailStep) {
            setResult(RESULT_CANCELED)
            finish()
        } else {
            val vf = findViewById<ViewFlipper>(R.id.viewFlipperCredentials)
            vf.inAnimation = AnimationUtils.loadAnimation(this@CredentialsActivity, android.R.anim.slide_in_left)
            vf.outAnimation = AnimationUtils.loadAnimation(this@CredentialsActivity, android.R.anim.slide_out_right)
            vf.showPrevious()
            if (pendingNextStep) {
                vf.showPrevious()
                pendingNextStep = false
            }
            updateNavigation()
            // Leaving the list step drops the chosen device, so picking a different path cannot
            // reuse a stale selection.
            if (currentView!!.id != R.id.layoutCredentialsDevices) {
                selectedDevice = null
            }
        }
    }

    /**
     * Animations are set before the branch because some branches flip the flipper synchronously.
     * The account and naming steps only start network tasks and do not flip here, so the trailing
     * updateNavigation merely revalidates the current step; the list step moves forward at once.
     */
    private fun advanceStep() {
        val vf = findViewById<ViewFlipper>(R.id.viewFlipperCredentials)
        vf.inAnimation = AnimationUtils.loadAnimation(this@CredentialsActivity, R.anim.slide_in_right)
        vf.outAnimation = AnimationUtils.loadAnimation(this@CredentialsActivity, R.anim.slide_out_left)
        val current = currentView!!
        when (current.id) {
            firstStepId -> fetchLicense()
            R.id.layoutCredentialsDevices -> startDeviceSelection()
            R.id.layoutCredentialsDeviceName -> if (resetMode) {
                submitDeviceSelection()
            } else {
                submitDeviceName()
            }
        }
        updateNavigation()
    }

    private val deviceNameText: String
        get() = findViewById<EditText>(R.id.editTextCredentialsDeviceName).text.toString().trim { it <= ' ' }

    /**
     * Rejects an empty name or one that clashes with an existing device, writing the matching
     * error text before returning false.
     */
    private val isDeviceNameValid: Boolean
        get() {
            val name = deviceNameText
            if (name.isEmpty()) {
                findViewById<TextView>(R.id.textViewCredentialsErrorMessage).setText(R.string.error_empty_device_name)
            } else if (isDeviceNameTaken(name)) {
                findViewById<TextView>(R.id.textViewCredentialsErrorMessage).setText(R.string.error_device_name_exists)
            } else {
                return true
            }
            return false
        }

    /**
     * Passes only once a list row has been clicked; otherwise the no-selection error text is set.
     */
    private val isDeviceSelected get() = if (selectedDevice != null) {
        true
    } else {
        findViewById<TextView>(R.id.textViewCredentialsErrorMessage).setText(R.string.error_no_device_selected)
        false
    }

    /**
     * Needs a well-formed email and a non-empty password; the password itself is not checked
     * locally.
     */
    private val isEmailStepValid: Boolean get() {
        val email = findViewById<TextView>(R.id.editTextCredentialsEmail).text.toString()
        val password = findViewById<TextView>(R.id.editTextCredentialsPassword).text.toString()
        if (!isInvalidEmail(email) && password.isNotEmpty()) {
            return true
        }
        findViewById<TextView>(R.id.textViewCredentialsErrorMessage).setText(R.string.error_invalid_credentials)
        return false
    }

    private fun isInvalidEmail(email: String) = email.isEmpty() || !email.matches(Regex(".+@.+\\..{2,}"))

    /**
     * Sends the current field text rather than binding.license, so edits made after the
     * credentials were bound are used.
     */
    private fun fetchLicense() {
        LicenseTask(this).execute(
            binding.editTextCredentialsEmail.text.toString(),
            binding.editTextCredentialsPassword.text.toString()
        )
    }

    private fun requestDevices() {
        LoginTask(this).execute(
            binding.editTextCredentialsEmail.text.toString(),
            binding.editTextCredentialsPassword.text.toString()
        )
    }

    private fun showError(str: String) {
        showDialog(str, true, null)
    }

    /**
     * The dialog cannot be cancelled; its only button runs onComplete. When the activity is
     * already finishing, the dialog is not shown, and onComplete then never runs.
     */
    private fun showDialog(message: String, isError: Boolean, onComplete: Runnable?) {
        val icon = if (isError) android.R.drawable.ic_dialog_alert else R.drawable.ic_dialog_info
        val title = getString(if (isError) R.string.title_error else R.string.title_info)
        val alertDialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AlertDialogTheme)).create()
        alertDialog.setIcon(icon)
        alertDialog.setTitle(title)
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok)) { _, _ ->
            onComplete?.run()
        }
        if (!isFinishing) {
            alertDialog.show()
        }
    }

    /**
     * Picking a device switches the naming step into replacement mode; selectAll lets typing
     * overwrite the prefilled name.
     */
    private fun startDeviceSelection() {
        resetMode = true
        findViewById<EditText>(R.id.editTextCredentialsDeviceName).selectAll()
        showNextStep(false)
        updateNavigation()
    }

    private fun submitDeviceName() {
        DeviceNameTask(this).execute(
            binding.editTextCredentialsEmail.text.toString(),
            binding.editTextCredentialsPassword.text.toString(), deviceNameText
        )
    }

    private fun submitDeviceSelection() {
        DeviceRegistrationTask(this).execute(
            binding.editTextCredentialsEmail.text.toString(), binding.editTextCredentialsPassword.text.toString(),
            selectedDevice!!.iid, deviceNameText
        )
    }

    /**
     * Stores owner details from the account fields, then shows an info dialog; RESULT_OK and
     * finish happen only after the user taps OK.
     */
    private fun completeRegistration() {
        LicenseManager.setOwnerName(findViewById<TextView>(R.id.editTextCredentialsEmail).text.toString())
        LicenseManager.setOwnerEmail(findViewById<TextView>(R.id.editTextCredentialsPassword).text.toString())
        showMessageThen(
            getString(R.string.info_device_registered),
            Runnable {
                setResult(RESULT_OK)
                finish()
            }
        )
    }

    private fun showMessageThen(message: String, onComplete: Runnable?) {
        showDialog(message, false, onComplete)
    }

    /**
     * A failed response shows the portal's own message and stays on the account step. Otherwise
     * the list is shown only when the device count equals maxDevices: with 3 of 3 slots used the
     * user must pick one to replace, while with 2 of 3 the list is skipped.
     */
    private fun handleDevicesResult(result: DevicesResponse) {
        if (!result.isSuccess) {
            showDialog(result.status.message.localized, true, null)
            return
        }
        devices = result.devices
        val sizeOk = result.devices != null && result.devices!!.size == result.maxDevices
        if (sizeOk) {
            showDeviceList(result.devices!!)
        } else {
            // Two flips happen here: showNextStep(true) moves from the account step to the list,
            // then showDeviceNameStep moves on to naming.
            showNextStep(true)
            showDeviceNameStep()
            // Set again after showDeviceNameStep, because its showNextStep(false) call reset the
            // flag that showNextStep(true) had just set.
            pendingNextStep = true
        }
    }

    /**
     * Compares names ignoring case, so "Tablet" clashes with "tablet". The selected device is
     * skipped by reference identity, so a device being replaced does not block its own name.
     */
    private fun isDeviceNameTaken(deviceName: String): Boolean {
        val devices = devices
        if (devices != null) {
            for (device in devices.toTypedArray()) {
                if (device.name.equals(deviceName, ignoreCase = true)) {
                    val resolved = selectedDevice
                    if (resolved !== device) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Records whether this flip was an automatic skip; navigateBack reads that to decide how far
     * to go back.
     */
    private fun showNextStep(automatic: Boolean) {
        pendingNextStep = automatic
        val vf = findViewById<ViewFlipper>(R.id.viewFlipperCredentials)
        vf.showNext()
    }

    /**
     * Arrays.sort uses the natural ordering of DeviceInfo, which needs DeviceInfo to be
     * Comparable, or it throws ClassCastException. Single-choice mode keeps one row highlighted,
     * and selection only takes effect through the click listener.
     */
    private fun showDeviceList(devices: Set<DeviceInfo>) {
        showNextStep(false)
        updateNavigation()
        val deviceInfos = ArrayList(devices).toTypedArray()
        Arrays.sort(deviceInfos)
        val listAdapter = DeviceListAdapter(this, deviceInfos)
        val listView = findViewById<ListView>(R.id.listViewCredentialsDevices)
        listView.itemsCanFocus = false
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = listAdapter
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, pos, id ->
                // the list has a header view, so adapter positions are shifted by one
                setSelectedDevice(listAdapter.getItem(pos - 1))
            }
    }

    /**
     * Revalidates at once, so Next becomes enabled as soon as a row is clicked.
     */
    private fun setSelectedDevice(device: DeviceInfo?) {
        selectedDevice = device
        updateNextButton()
    }

    private fun showDeviceNameStep() {
        showNextStep(false)
        findViewById<EditText>(R.id.editTextCredentialsDeviceName).selectAll()
        updateNavigation()
    }

    /**
     * Uses the email field as the reset target; an invalid address gets a toast and no request,
     * and a valid one first needs confirmation.
     */
    private fun confirmPasswordReset() {
        val code = binding.editTextCredentialsEmail.text.toString()
        if (code.isNotEmpty() && !isInvalidEmail(code)) {
            UiUtil.showConfirmDialogRes(this,
                R.string.title_reset_password,
                R.string.message_reset_password, android.R.string.yes, android.R.string.no, DialogInterface.OnClickListener { _, _ ->
                    resetPassword(code)
                }, null)
        } else {
            UiUtil.showToastResource(this, R.string.error_invalid_email, Toast.LENGTH_LONG)
        }
    }

    private fun resetPassword(contact: String) {
        ResetPasswordTask(this).execute(contact)
    }

    /**
     * Sends a reset request with no password on a background thread; an IOException is logged and
     * turned into null, which leads to the same failure dialog as a rejected status.
     */
    private class ResetPasswordTask(activity: Activity) : AsyncTask<String?, Void?, PortalStatus?>() {

        /**
         * Weak references let a finished activity be collected; every UI step first checks that it
         * is still there.
         */
        private val activityRef: WeakReference<Activity> = WeakReference(activity)

        override fun doInBackground(vararg strings: String?): PortalStatus? {
            return try {
                val contact = strings[0]
                PortalClient(contact, null, ConfiguredLocaleProvider.INSTANCE, true)
                    .resetPassword()
            } catch (e: IOException) {
                LOG.error("Resetting password failed.", e)
                null
            }
        }

        override fun onPostExecute(status: PortalStatus?) {
            if (status == null || !status.isSuccess) {
                LOG.error("Resetting password failed. Response: $status")
                showFailure()
            } else {
                val activity: Activity? = activityRef.get()
                if (activity != null) {
                    UiUtil.showToastResource(activity, R.string.info_reset_password_sent, Toast.LENGTH_LONG)
                }
            }
        }

        private fun showFailure() {
            val activity: Activity? = activityRef.get()
            if (activity != null) {
                UiUtil.showErrorResDialog(activity, R.string.error_reset_password)
            }
        }
    }

    /**
     * Asks the portal for a license for this device. lastError separates a network failure from a
     * response that the portal rejected, and the two are reported differently in onPostExecute.
     */
    private class LicenseTask(activity: CredentialsActivity) : AsyncTask<String?, Void?, LicenseResponse?>() {

        private val activityRef: WeakReference<CredentialsActivity> = WeakReference(activity)

        private var lastError: Exception? = null

        override fun onPreExecute() {
            val activity: CredentialsActivity? = activityRef.get()
            if (activity != null) {
                activity.showProgress()
            }
        }

        override fun doInBackground(vararg strings: String?): LicenseResponse? {
            // Anything but exactly two arguments yields null, which onPostExecute reports as a
            // license error, not a connection error.
            if (strings.size != 2) return null
            val email = strings[0]
            val password = strings[1]
            val client = PortalClient(email, password, ConfiguredLocaleProvider.INSTANCE, true)
            try {
                // Sends the stored device token and any stored license key along with the
                // credentials.
                return client.requestLicense(LicenseManager.deviceToken,
                    LicenseManager.licenseKey)
            } catch (e: IOException) {
                LOG.error("Error getting license", e)
                lastError = e
            }
            return null
        }

        /**
         * A caught IOException takes priority; then a missing or unsuccessful status; only a
         * successful status reaches storeLicense.
         */
        override fun onPostExecute(licenseResponse: LicenseResponse?) {
            if (lastError != null) {
                showConnectionError()
            } else if (licenseResponse == null || licenseResponse.status == null || !licenseResponse.status!!.isSuccess) {
                showLicenseError(licenseResponse?.status)
            } else {
                storeLicense(licenseResponse)
            }
        }

        /**
         * The returned token is saved as the license key before the license is checked. A null
         * result from installLicense is reported as an invalid license; in both branches the
         * progress dialog is dismissed last.
         */
        private fun storeLicense(licenseResponse: LicenseResponse) {
            LicenseManager.setLicenseKey(licenseResponse.token)
            val licensePlist = licenseResponse.licensePList
            val signature = licenseResponse.signature
            val parsedLicense = LicenseManager.installLicense(licensePlist, signature)
            val activity: CredentialsActivity? = activityRef.get()
            if (activity != null) {
                if (parsedLicense == null) {
                    val message = activity.getString(R.string.error_invalid_license)
                    activity.showError(message)
                } else {
                    activity.completeRegistration()
                }
            }
            dismissIfAlive()
        }

        private fun showConnectionError() {
            val activity: CredentialsActivity? = activityRef.get()
            if (activity != null && !activity.isFinishing()) {
                activity.dismissProgress()
                val connectionFailure = activity.getString(R.string.error_connecting_to_server)
                activity.showError(connectionFailure)
            }
        }

        private fun dismissIfAlive() {
            val activity: CredentialsActivity? = activityRef.get()
            if (activity != null && !activity.isFinishing()) {
                activity.dismissProgress()
            }
        }

        /**
         * NOTFOUND keeps the progress dialog up and hands over to LoginTask to fetch the account's
         * devices. BADCREDENTIALS shows the portal's message. Any other or missing code falls
         * through to the generic registration error.
         */
        private fun showLicenseError(status: PortalStatus?) {
            val activity: CredentialsActivity? = activityRef.get()
            if (activity != null) {
                val statusCode: StatusCode? = status?.code
                if (statusCode != null) {
                    when (statusCode) {
                        StatusCode.NOTFOUND -> {
                            activity.requestDevices()
                            return
                        }
                        StatusCode.BADCREDENTIALS -> {
                            activity.dismissProgress()
                            val errorMessage = status!!.message.localized
                            activity.showError(errorMessage)
                            return
                        }
                        else -> {
                        }
                    }
                }
                activity.dismissProgress()
                activity.showRegistrationError(status)
            }
        }
    }

    /**
     * Fetches the account's device descriptions. It has no onPreExecute, so it relies on the
     * progress dialog that LicenseTask left showing and dismisses it when done. An IOException
     * becomes null, which is reported as a connection error.
     */
    private class LoginTask(activity: CredentialsActivity) : AsyncTask<String?, Void?, DevicesResponse?>() {

        private val activityRef: WeakReference<CredentialsActivity> = WeakReference(activity)

        override fun doInBackground(vararg strings: String?): DevicesResponse? {
            return try {
                val email = strings[0]
                val password = strings[1]
                PortalClient(email, password, ConfiguredLocaleProvider.INSTANCE, true)
                    .fetchDeviceDescriptions()
            } catch (e: IOException) {
                null
            }
        }

        override fun onPostExecute(devices: DevicesResponse?) {
            val activity: CredentialsActivity? = activityRef.get()
            if (activity != null) {
                activity.dismissProgress()
                if (devices == null) {
                    val deviceListFailure = activity.getString(R.string.error_connecting_to_server)
                    activity.showDialog(deviceListFailure, true, null)
                } else {
                    activity.handleDevicesResult(devices)
                }
            }
        }
    }

    /**
     * Registers this installation with a generated device description and the user's chosen name;
     * on success it runs fetchLicense again, whose showProgress does nothing while the dialog is
     * still showing.
     */
    private class DeviceNameTask(activity: CredentialsActivity) : AsyncTask<String?, Void?, PortalStatus?>() {

        private val activityRef: WeakReference<CredentialsActivity> = WeakReference(activity)

        override fun onPreExecute() {
            val activity: CredentialsActivity? = activityRef.get()
            if (activity != null) {
                activity.showProgress()
            }
        }

        override fun doInBackground(vararg strings: String?): PortalStatus? {
            // Anything but exactly three arguments yields null, which is reported as a
            // registration error.
            if (strings.size != 3) return null
            val email = strings[0]
            val password = strings[1]
            val deviceName = strings[2]
            return try {
                // The activity is read on the background thread only to build the device
                // description; if it is gone, the result is null.
                val activity: CredentialsActivity? = activityRef.get()
                (if (activity != null) PortalClient(email, password, ConfiguredLocaleProvider.INSTANCE,
                    true)
                    .registerInstallation(LicenseManager.deviceToken,
                        activity.buildDeviceName(), deviceName) else null
                    )
            } catch (e: IOException) {
                null
            }
        }

        override fun onPostExecute(result: PortalStatus?) {
            val activity: CredentialsActivity? = activityRef.get()
            if (activity != null) {
                if (result == null || !result.isSuccess) {
                    activity.dismissProgress()
                    activity.showRegistrationError(result)
                } else {
                    activity.fetchLicense()
                }
            }
        }
    }

    /**
     * Replaces the installation whose iid was selected in the list, carrying over the chosen name;
     * on success the license is requested again.
     */
    private class DeviceRegistrationTask(activity: CredentialsActivity) : AsyncTask<String?, Void?, PortalStatus?>() {

        private val activityRef: WeakReference<CredentialsActivity> = WeakReference(activity)

        override fun onPreExecute() {
            val activity: CredentialsActivity? = activityRef.get()
            if (activity != null) {
                activity.showProgress()
            }
        }

        override fun doInBackground(vararg strings: String?): PortalStatus? {
            // Anything but exactly four arguments yields null, which is shown as a connection
            // error.
            if (strings.size != 4) return null
            val email = strings[0]
            val password = strings[1]
            val uid = strings[2]
            val deviceName = strings[3]
            return try {
                val activity: CredentialsActivity? = activityRef.get()
                (if (activity != null) PortalClient(email, password, ConfiguredLocaleProvider.INSTANCE,
                    true)
                    .replaceInstallation(uid, LicenseManager.deviceToken,
                        activity.buildDeviceName(), deviceName) else null
                    )
            } catch (e: IOException) {
                null
            }
        }

        /**
         * A null result means no response or missing arguments; an unsuccessful status shows the
         * portal's own message instead.
         */
        override fun onPostExecute(result: PortalStatus?) {
            val activity: CredentialsActivity? = activityRef.get()
            if (activity != null) {
                if (result == null) {
                    activity.dismissProgress()
                    activity.showDialog(activity.getString(R.string.error_connecting_to_server), true, null)
                } else if (!result.isSuccess) {
                    activity.dismissProgress()
                    activity.showDialog(result.message.localized, true, null)
                } else {
                    activity.fetchLicense()
                }
            }
        }
    }

    /**
     * Builds a description such as "Android D (M)" from the build's device and model, with the
     * manifest prefix replacing "Android" when it is present.
     */
    private fun buildDeviceName(): String {
        val deviceName = StringBuilder()
        deviceName.append(deviceTypePrefix ?: "Android")
        deviceName.append(' ').append(android.os.Build.DEVICE)
        deviceName.append(" (").append(android.os.Build.MODEL).append(')')
        return deviceName.toString()
    }

    /**
     * Reads the "device_type_prefix" meta-data entry from this activity's manifest entry; it is
     * null when there is no meta-data or no such key, and a missing activity entry is rethrown as
     * IllegalStateException.
     */
    private val deviceTypePrefix: String?
        get() {
            try {
                val name = ComponentName(applicationContext, CredentialsActivity::class.java)
                val metaData = packageManager.getActivityInfo(name, PackageManager.GET_META_DATA).metaData
                return metaData?.getString("device_type_prefix")
            } catch (e: PackageManager.NameNotFoundException) {
                throw IllegalStateException()
            }
        }

    /**
     * Puts the portal message, or a generic connection error when there is no status or message,
     * into the error_retrieving_license format string.
     */
    private fun showRegistrationError(status: PortalStatus?) {
        val errorMessage = status?.message?.localized ?: getString(R.string.connection_error)
        val format = getString(R.string.error_retrieving_license)
        val msg = String.format(format, errorMessage)
        val alertDialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AlertDialogTheme)).create()
        alertDialog.setTitle(getString(R.string.title_error))
        alertDialog.setCancelable(false)
        alertDialog.setMessage(msg)
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok)) { _, _ -> }
        alertDialog.show()
    }

    /**
     * Up navigation finishes without setting a result, so the caller gets the default
     * RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Does nothing while the dialog is already showing, so chained tasks that each call this do
     * not stack dialogs.
     */
    private fun showProgress() {
        val pd = progressDialog
        if (pd != null) {
            if (!pd.isShowing && !isFinishing) {
                progressDialog?.show()
            }
        }
    }

    /**
     * An IllegalArgumentException from dismiss, thrown when the dialog's window is no longer
     * attached, is swallowed so that it cannot crash the activity.
     */
    private fun dismissProgress() {
        if (progressDialog?.isShowing == true && !isFinishing) {
            try {
                progressDialog?.dismiss()
            } catch (e: IllegalArgumentException) {
                // ignore
            }
        }
    }

    /**
     * The home button is shown on each resume, and onOptionsItemSelected handles its click.
     */
    override fun onResume() {
        super.onResume()
        UiUtil.showHomeButton(this)
    }

    /**
     * Labels each row with the device name and, when a type is present, the type on a second line,
     * for example "Office\nTablet".
     */
    class DeviceListAdapter(context: Context, res: Array<DeviceInfo>) : ItemArrayAdapter<DeviceInfo>(context, R.layout.credentials_device_item, res) {

        override fun bindView(position: Int, view: View, item: DeviceInfo) {
            val holder = ViewHolder.getOrCreate(view)
            val name = item.name
            val enhancedName = if (item.type != null && item.type!!.isNotEmpty()) "$name\n" + item.type else name
            holder.textView.text = enhancedName
        }

        private class ViewHolder private constructor(view: View) {

            val textView: TextView = view.findViewById<View>(android.R.id.text1) as TextView

            companion object {

                /**
                 * Caches the holder in the view's tag, so a recycled row reuses its TextView
                 * lookup instead of searching for it again.
                 */
                fun getOrCreate(convertView: View): ViewHolder {
                    var holder = convertView.tag as? ViewHolder
                    if (holder == null) {
                        holder = ViewHolder(convertView)
                        convertView.tag = holder
                    }
                    return holder
                }
            }
        }
    }

    private companion object {
        private val LOG = LoggerFactory.getLogger("CredentialsActivity")

        /**
         * The account step; the back button becomes Cancel here, and Next on this step starts the
         * license request.
         */
        private val firstStepId = R.id.layoutCredentialsAccount
    }

}
