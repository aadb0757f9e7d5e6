/*
 * Runs the main screen. It binds to ScheduleService while in the foreground, shows scheduler
 * status through a RuleListFragment captured on attach, and runs the import, export, license and
 * settings actions from the options menu. On connection the service gets a callback and a realm
 * listener. The activity then starts the scheduler if the saved setting is on, or checks the
 * network and the realm. A realm that is not ready is polled every 10 seconds until it exists or
 * the activity finishes. The service reference exists only after binding, so nearly every use
 * checks it for null.
 */
package com.dalrovia.droidcontrol.schedule

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.analytics.AppContext
import app.analytics.BaseActivity
import app.connection.ConnectionState
import app.connection.NetUtil
import app.profile.model.Profile
import app.rule.ControlMap
import app.rule.ProfileBackup
import app.rule.Rule
import app.control.criterion.LocationProvider
import app.calendar.resolve.StringResolver
import com.dalrovia.aycontrol.scheduler.R
import com.dalrovia.droidcontrol.license.CredentialsActivity
import com.dalrovia.droidcontrol.license.LicenseInfo
import com.dalrovia.droidcontrol.license.LicenseManager
import com.dalrovia.droidcontrol.proto.Realm
import com.dalrovia.droidcontrol.schedule.dialog.AboutDialog
import com.dalrovia.droidcontrol.schedule.dialog.AboutInfo
import com.dalrovia.droidcontrol.schedule.events.ProfileFilePrefs
import com.dalrovia.droidcontrol.schedule.preferences.PreferencesActivity
import com.dalrovia.droidcontrol.schedule.preferences.Settings2
import com.dalrovia.droidcontrol.schedule.rules.ImportRulesTask
import com.dalrovia.droidcontrol.schedule.rules.RuleManager
import com.dalrovia.droidcontrol.schedule.service.RealmHandler
import com.dalrovia.droidcontrol.schedule.service.ScheduleService
import com.dalrovia.util.AppPermission
import com.dalrovia.util.DeviceUtil
import com.dalrovia.util.IntentUtil
import com.dalrovia.util.PermissionHandler
import com.dalrovia.util.UiUtil
import org.slf4j.LoggerFactory
import java.util.Locale

class MainActivity : BaseActivity(), RuleListener, ImportRulesTask.Listener {
    /**
     * Set in onServiceConnected through setScheduleService and cleared by detachScheduleService,
     * which runs on disconnect and in onDestroy.
     */
    private var scheduleService: ScheduleService? = null
    /**
     * Pairs each bindService in onResume with at most one unbindService in onPause.
     */
    private var bound = false
    /**
     * Last realm read from the service by checkRealm; null until the service reports one.
     */
    private var realm: Realm? = null
    /**
     * Created on the main thread, so the delayed realm retry and the delayed realm apply both run
     * there.
     */
    private val handler = Handler()
    /**
     * Created lazily and reused, so repeated no-network events show the same dialog instance.
     */
    private var connectionDialog: AlertDialog? = null
    /**
     * Kept so onPause can cancel an import that is still running.
     */
    private var importTask: ImportRulesTask? = null
    /**
     * Assigned only in onAttachFragment and null until then, which is why the callbacks check it
     * and the realm may be applied with a delay.
     */
    private var ruleListFragment: RuleListFragment? = null
    // Tracks taps on the main title; five quick taps enable the advanced menu options
    private var lastTapTime: Long = 0
    /**
     * Consecutive quick taps; onTitleTappedCount restarts it at 1 after a pause of 500 ms or more.
     */
    private var tapCount = 0

    /**
     * Mirrors scheduler state changes in the rule list status line; while the fragment is missing,
     * events are only logged or dropped.
     */
    private val serviceCallback: ScheduleService.ScheduleServiceCallback = object : ScheduleService.ScheduleServiceCallback {
        override fun onConnected() {
            dismissConnectionDialog()
            if (ruleListFragment != null) {
                ruleListFragment!!.setStatus(true, R.string.ecobutler_status_running)
            } else {
                logger.warn("RuleListFragment is null")
            }
        }

        // Passes finish through as the status flag, together with the raw error text instead of a
        // string resource.
        override fun onError(finish: Boolean, errorMessage: String) {
            if (ruleListFragment != null) {
                ruleListFragment!!.setStatus(finish, errorMessage, true)
            } else {
                logger.error("RuleListFragment is null!")
            }
        }

        override fun onTurnedOff() {
            if (ruleListFragment != null) {
                ruleListFragment!!.setStatus(false, R.string.ecobutler_status_turned_off)
            }
        }
    }

    /**
     * Registers the callback and realm listener before storing the service, then decides whether
     * to start the scheduler or to check its network and realm.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as ScheduleService.LocalBinder
            val scheduleService = binder.getService()
            val ruleManager = RuleManager
            if (ruleManager.getActiveProfile() == null && scheduleService.isSchedulerRunning) {
                scheduleService.notifyConnected()
            }
            scheduleService.setCallback(serviceCallback)
            logger.trace("Schedule service connected")
            scheduleService.setRealmListener(realmListener)
            setScheduleService(scheduleService)
            // A stopped scheduler is started only when the persisted on/off setting is on;
            // otherwise the list just shows the turned-off status.
            if (!scheduleService.isSchedulerRunning) {
                if (Settings2.Companion.isTurnedOn) {
                    startScheduleService()
                } else {
                    if (ruleListFragment != null) {
                        ruleListFragment!!.setStatus(false, R.string.ecobutler_status_turned_off)
                    }
                }
            } else {
                // For a scheduler that is already running, a missing network raises the dialog and
                // reports NO_NETWORK to the service.
                if (!NetUtil.INSTANCE.isOnline) {
                    showConnectionDialog()
                    scheduleService.notifyConnectionState(ConnectionState.NO_NETWORK, null)
                }
                val activeProfile = ruleManager.getActiveProfile()
                if (activeProfile != null) {
                    checkRealm()
                }
            }
            // updateStatus writes only when the fragment has no status yet, so any status set
            // above is kept.
            updateStatus()
            checkRealm()
        }

        // Android calls this when the connection is lost, not on unbindService; clearing the
        // listener and callback stops further events to this activity.
        override fun onServiceDisconnected(className: ComponentName) {
            detachScheduleService()
            logger.trace("Schedule service disconnected")
        }
    }

    /**
     * Applies a ready realm to the rule list; if the fragment has not attached yet, it tries once
     * more after 2 seconds.
     */
    private val realmListener: RealmHandler = object : RealmHandler {
        override fun handle(realm: Realm) {
            logger.trace("Realm initialized")
            if (ruleListFragment != null) {
                applyRealm(realm)
            } else {
                logger.warn("RuleListFragment is null")
                applyRealmDelayed(realm)
            }
        }
    }

    /**
     * True when there is no active profile, its rules cannot be read, or the rule collection is
     * empty; this both hides the export entry and blocks exportRules.
     */
    private fun hasNoRules(): Boolean {
        val ruleManager = RuleManager
        val profile = ruleManager.getActiveProfile()
        val rules = if (profile == null) null else ruleManager.getRules(profile)
        return rules == null || rules.isEmpty()
    }

    /**
     * Replaces the standard title with an inflated TextView so setupTitleClick can attach the tap
     * counter; it must run before setupTitleClick.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayShowCustomEnabled(true)
            val titleView = layoutInflater.inflate(R.layout.action_bar_title, null) as TextView
            titleView.text = title
            actionBar.customView = titleView
        }
    }

    private fun applyRealm(realm: Realm) {
        // Moves the fragment update onto the UI thread, whichever thread delivered the realm.
        runOnUiThread(Runnable { ruleListFragment!!.setRealm(realm) })
    }

    private fun applyRealmDelayed(realm: Realm) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                applyRealm(realm)
            }
        }, 2000)
    }

    /**
     * Import starts only after the user confirms; cancelling leaves the current rules as they are.
     */
    private fun confirmImport(dataUri: Uri) {
        UiUtil.showConfirmDialogRes(this, R.string.import_rules_confirm_dialog_title, R.string.import_rules_confirm_dialog_message,
                R.string.import_rules_button_import, R.string.cancel,
                DialogInterface.OnClickListener { dialog, whichButton -> importRules(dataUri) }, null)
    }

    /**
     * The welcome dialog appears only when the current license equals LicenseInfo.getInstance for
     * this platform; the first-start flag is cleared either way, so the check happens once.
     */
    private fun checkWelcomeDialog() {
        val license = LicenseManager.license
        if (LicenseInfo.getInstance(AppContext.isArc) == license) {
            showWelcomeDialog()
        }
        Settings2.Companion.setFirstStart(false)
    }

    private fun showWelcomeDialog() {
        if (isFinishing) {
            return
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.welcome_dialog_title))
        builder.setIcon(R.drawable.icon_info)
        builder.setMessage(getString(R.string.welcome_dialog_message))
        // Not cancelable, so the user must pick either entering credentials or trying for free.
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enter_credentials),
                DialogInterface.OnClickListener { dialog, which -> openCredentialsActivity() })
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.try_free),
                EmptyTryFreeClickListener)
        dialog.show()
    }

    private fun openIntentsInfo() {
        val intent = Intent(applicationContext, IntentsInfoActivity::class.java)
        startActivity(intent)
        // Clearing the flag after launch means the intents info screen appears only once.
        Settings2.Companion.setFirstStartWithIntents(false)
    }

    private fun showNoLocationDialog() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setIcon(R.drawable.alert)
        dialog.setTitle(getString(R.string.error_title_no_location))
        dialog.setMessage(getString(R.string.error_message_no_location))
        dialog.setCancelable(false)
        // The settings button opens SetLocationActivity; the other button does nothing and leaves
        // the location unset.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.settings),
                DialogInterface.OnClickListener { dialog, which ->
                    val intent = Intent(this@MainActivity, SetLocationActivity::class.java)
                    startActivity(intent)
                })
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.do_not_use_location),
                EmptyNoLocationClickListener)
        if (!isFinishing()) {
            dialog.show()
        }
    }

    private fun showConnectionDialog() {
        if (connectionDialog == null) {
            connectionDialog = createConnectionDialog()
        }
        if (!isFinishing()) {
            connectionDialog!!.show()
        }
    }

    /**
     * Called from onCreate only while the user has not set a location by hand.
     */
    private fun scheduleLocationCheck() {
        // Start fetching location in background
        LocationProvider.LocationLookupTask().execute()

        // Check if location was found after 30 seconds
        Handler().postDelayed(object : Runnable {
            override fun run() {
                val location = LocationProvider.getLocation()
                // A failed lookup prompts the user only when no location was saved before; a found
                // location overwrites the stored one.
                if (location == null) {
                    if (Settings2.Companion.getLocation() == null) {
                        showNoLocationDialog()
                    }
                } else {
                    Settings2.Companion.setLocation(location)
                }
            }
        }, 30000)
    }

    /**
     * Not cancelable; the settings button opens Wi-Fi settings only when some activity can handle
     * that action, otherwise the tap just closes the dialog.
     */
    private fun createConnectionDialog(): AlertDialog {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setIcon(R.drawable.alert)
        dialog.setTitle(getString(R.string.error_title_no_connection))
        dialog.setMessage(getString(R.string.error_message_no_connection))
        dialog.setCancelable(false)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.settings),
                DialogInterface.OnClickListener { _, _ ->
                    val intent = Intent("android.settings.WIFI_SETTINGS")
                    if (IntentUtil.INSTANCE.canHandleIntent(this@MainActivity, intent)) {
                        startActivity(intent)
                    }
                })
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok),
                EmptyOkClickListener)
        return dialog
    }

    /**
     * Asks for coarse location and external storage access each time the scheduler is started.
     */
    private fun requestPermissions() {
        PermissionHandler.handlePermissions(this,
                AppPermission.ACCESS_COARSE_LOCATION, AppPermission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Without a bound service this does nothing; without a realm it schedules another attempt,
     * forming a poll loop that ends once the realm exists or the activity finishes.
     */
    private fun checkRealm() {
        val service = scheduleService
                ?: return
        realm = service.realm
        if (realm != null) {
            realmListener.handle(realm!!)
        } else {
            scheduleRealmRetry()
        }
    }

    private fun scheduleRealmRetry() {
        if (isFinishing) {
            logger.debug("MainActivity destroyed, stopping checkRealmDelayed()")
            return
        }
        logger.debug("Realm not initialized yet, retrying in 10 seconds")
        handler.postDelayed({ checkRealm() }, 10000)
    }

    /**
     * Unregisters the listener and callback before dropping the reference, so the service stops
     * calling into this activity.
     */
    private fun detachScheduleService() {
        if (scheduleService != null) {
            scheduleService!!.setRealmListener(null)
        }
        if (scheduleService != null) {
            scheduleService!!.setCallback(null)
        }
        scheduleService = null
    }

    private fun dismissConnectionDialog() {
        // The local copy means the posted Runnable dismisses the dialog that existed at call time.
        val dialog = connectionDialog
        if (dialog != null) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    try {
                        if (dialog.isShowing() && !isFinishing) {
                            dialog.dismiss()
                        }
                    } catch (e: IllegalArgumentException) {
                        logger.warn("Error dismissing AlertDialog", e)
                    }
                }
            })
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the real setup happens later in
     * serviceConnection.onServiceConnected.
     */
    private fun bindScheduleService() {
        logger.trace("doBindScheduleService()")
        if (!bound) {
            bindService(ScheduleService.companion.startIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            bound = true
        }
    }

    private fun unbindScheduleService() {
        logger.trace("doUnbindScheduleService()")
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }
    }

    /**
     * Returns early once enabled, so later fifth taps show nothing; otherwise it saves the flag
     * and rebuilds the menu, letting onPrepareOptionsMenu show the export-profile entry.
     */
    private fun enableAdvancedMenu() {
        if (Settings2.Companion.isAdvancedOptionsEnabled()) {
            return
        }
        Settings2.Companion.setAdvancedOptionsEnabled(true)
        invalidateOptionsMenu()
        UiUtil.showToastResource(this, R.string.message_advanced_menu_options_enabled, Toast.LENGTH_LONG)
    }

    /**
     * Null URIs are ignored; invalid ones get a toast, and valid ones go through the confirmation
     * dialog before import.
     */
    private fun handleDataUri(dataUri: Uri?) {
        if (dataUri != null) {
            if (!isValidRuleUri(dataUri)) {
                UiUtil.showToast(this, getString(R.string.error_invalid_rule_backup),
                        Toast.LENGTH_LONG)
            } else {
                logger.debug("Found data URI: {}", dataUri.toString())
                confirmImport(dataUri)
            }
        }
    }

    /**
     * Each consumed extra is removed from the intent, so onResume, which checks the same extras,
     * does not show the dialog a second time.
     */
    private fun showNotificationFromIntent(intent: Intent) {
        Settings2.Companion.setStartedFromNotification(true)
        intent.removeExtra("showNotification")
        val title = intent.getStringExtra("notificationTitle")
        intent.removeExtra("notificationTitle")
        val message = intent.getStringExtra("notificationMessage")
        intent.removeExtra("notificationMessage")
        if (title != null && message != null) {
            UiUtil.showDialog(this, title, message, null)
        }
    }

    private fun isValidRuleUri(dataUri: Uri): Boolean {
        val uriString = dataUri.toString().lowercase(Locale.ROOT)
        return if (!uriString.startsWith("file://", true)) {
            true
        } else uriString.endsWith(".a3r") // Accept files only with .a3r suffix
    }

    /**
     * The server counts as started only when the scheduler is running and reports a non-empty host
     * address; a running scheduler with a null server address gives the not-running text, and the
     * port stays 0.
     */
    private fun showAboutDialog() {
        val service = scheduleService
        val schedulerRunning = if (service != null) service.isSchedulerRunning else false
        val serverAddress = if (schedulerRunning) service!!.serverAddress else null
        val host = if (serverAddress != null) serverAddress.hostAddress else null
        val isServerStarted = host != null && host.length > 0
        val port = if (isServerStarted) service?.serverPort ?: 0 else 0
        val serverStatus = if (isServerStarted) {
            String.format(getString(R.string.message_server_running_format_string),
                    host, port)
        } else {
            getString(R.string.message_server_not_running)
        }
        val deviceName = DeviceUtil.INSTANCE.deviceName
        val ruleManager = RuleManager
        val activeProfile = ruleManager.getActiveProfile()
        var profileDescription = getString(R.string.profile_none)
        // The profile line keeps the none text unless the profile loads with both a label and
        // settings; it then shows the localized label and the settings interval.
        if (activeProfile != null) {
            val profile = ruleManager.getProfile(activeProfile)
            val label = profile?.label
            val metaInfo = profile?.settings
            if (label != null && metaInfo != null) {
                profileDescription = String.format(
                        getString(R.string.profile_description_format_string), label.localized, metaInfo.interval)
            }
        }
        val licenseType = LicenseManager.getLicenseTypeName(this)
        val aboutInfo = AboutInfo("1.9.6", deviceName, profileDescription, serverStatus, licenseType)
        AboutDialog.Companion.newInstance(aboutInfo).show(supportFragmentManager, AboutDialog::class.java.name)
    }

    private fun openCredentialsActivity() {
        val intent = Intent(applicationContext, CredentialsActivity::class.java)
        // Request code 0 is the one onActivityResult checks to reload rules after the credentials
        // change.
        startActivityForResult(intent, 0)
    }

    /**
     * A null result and a thrown exception both end in the same error dialog; only the exception
     * is logged.
     */
    private fun exportProfile() {
        try {
            val file = RuleManager.exportProfileBytes()
            if (file == null) {
                UiUtil.showErrorResDialog(this, R.string.profile_export_error_message)
            } else {
                UiUtil.showExportDialog(this, file)
            }
        } catch (e: Exception) {
            logger.error("Error while exporting profile", e)
            UiUtil.showErrorResDialog(this, R.string.profile_export_error_message)
        }
    }

    /**
     * Stops with a toast before calling RuleManager when there is nothing to export.
     */
    private fun exportRules() {
        if (hasNoRules()) {
            UiUtil.showToast(this, getString(R.string.error_no_rules), Toast.LENGTH_SHORT)
            return
        }
        try {
            val file = RuleManager.exportProfile()
            if (file == null) {
                UiUtil.showErrorResDialog(this, R.string.rule_export_error_message)
            } else {
                UiUtil.showRuleExportDialog(this, file)
            }
        } catch (e: Exception) {
            logger.error("Error while exporting rules", e)
            UiUtil.showErrorResDialog(this, R.string.rule_export_error_message)
        }
    }

    /**
     * Import needs an active profile that loads, a backup with the same profile id, and at least
     * one rule; any exception while loading or parsing ends in the generic import error.
     */
    private fun importRules(dataUri: Uri) {
        val ruleManager = RuleManager
        val activeProfileId = ruleManager.getActiveProfile()
        if (activeProfileId == null) {
            UiUtil.showErrorResDialog(this, R.string.import_rules_error_no_profile)
        } else {
            val loadedProfile = ruleManager.getProfile(activeProfileId)
            try {
                val profile = loadedProfile
                        ?: throw IllegalStateException("Could not load profile")
                val controlMap = ControlMap(profile)
                val backup = ProfileBackup(dataUri, controlMap)
                // A backup made for another profile is refused, and that backup's profile name
                // goes into the message.
                if (activeProfileId.profileId != backup.profileId) {
                    val error = String.format(getString(R.string.import_rules_error_wrong_profile_format_string),
                            backup.profileName)
                    UiUtil.showErrorDialog(this, error)
                } else {
                    val rules = backup.rules
                    if (rules.isEmpty()) {
                        showImportError()
                        return
                    }
                    // Stored so onPause can cancel it; results come back through the listener
                    // overrides below.
                    importTask = ImportRulesTask(this, supportFragmentManager, this,
                            activeProfileId, rules, backup.profileVariables)
                    importTask!!.execute()
                }
            } catch (e: Exception) {
                logger.error("Error while importing rules", e)
                showImportError()
            }
        }
    }

    private fun showLog() {
        val fragment = LogDialogFragment()
        fragment.show(supportFragmentManager, "logging")
    }

    private fun openPreferences() {
        val intent = Intent(applicationContext, PreferencesActivity::class.java)
        // NEW_TASK with CLEAR_TOP reuses an existing preferences screen in its task rather than
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun showImportError() {
        UiUtil.showErrorResDialog(this, R.string.import_rules_error_generic)
    }

    private fun showEventLog() {
        val fragment = EventLogDialogFragment()
        fragment.show(supportFragmentManager, "event_log")
    }

    /**
     * Sets the user-shutdown flag before sending the stop intent, then finishes the activity.
     */
    private fun shutdown() {
        Settings2.Companion.setShutdownByUser(true)
        startBackgroundService()
        finish() // Exit app
    }

    /**
     * Example: taps at 0, 300, 600, 900 and 1200 ms count 1 to 5, and the fifth enables the menu.
     * A tap 500 ms or more after the previous one restarts at 1. Only the exact fifth tap
     * triggers, so further quick taps run past 5 without effect.
     */
    private fun onTitleTappedCount() {
        val time = System.currentTimeMillis()
        if (lastTapTime != 0L && time - lastTapTime >= 500) {
            tapCount = 1
        } else {
            ++tapCount
        }
        lastTapTime = time
        if (tapCount == 5) {
            enableAdvancedMenu()
        }
    }

    fun setScheduleService(scheduleService: ScheduleService) {
        this.scheduleService = scheduleService
    }

    /**
     * Asks for permissions and warns about a missing network without stopping, shows the
     * connecting state, then sends the start intent even when offline.
     */
    fun startScheduleService() {
        requestPermissions()
        logger.debug("startScheduleService()")
        val connected = NetUtil.INSTANCE.isOnline
        if (!connected) {
            showConnectionDialog()
            if (scheduleService != null) {
                scheduleService!!.notifyConnectionState(ConnectionState.NO_NETWORK, null)
            }
        }
        if (ruleListFragment != null) {
            ruleListFragment!!.setConnecting()
        } else {
            logger.warn("RuleListFragment is null")
        }
        startService(ScheduleService.companion.startIntent)
    }

    fun startBackgroundService() {
        startService(ScheduleService.companion.stopIntent)
    }

    /**
     * Picks the running, network-disconnected or turned-off text, but only when the fragment has
     * no status message yet, so errors set by serviceCallback are kept.
     */
    fun updateStatus() {
        val running = scheduleService != null && scheduleService!!.isSchedulerRunning
        if (ruleListFragment != null) {
            if (ruleListFragment!!.statusMessage == null) {
                var statusId: Int
                statusId = if (running) {
                    R.string.ecobutler_status_running
                } else if (scheduleService?.connectionState == ConnectionState.DISCONNECTED) {
                    R.string.ecobutler_status_network_disconnected
                } else {
                    R.string.ecobutler_status_turned_off
                }
                ruleListFragment!!.setStatus(running, statusId)
            }
        }
    }

    /**
     * Ignored once the fragment is no longer added, e.g. when an import finishes after the user
     * left the screen.
     */
    override fun onRulesImported(profile: Profile, rules: Array<Rule>, profileVariableNameProvider: StringResolver, logicPredicate: StringResolver?) {
        if (ruleListFragment != null && ruleListFragment!!.isAdded) {
            ruleListFragment!!.updateRules(profile, rules, profileVariableNameProvider, logicPredicate)
        }
    }

    override fun onRuleUpdated(rule: Rule) {
        val intent = Intent(this, RuleDetailsActivity::class.java)
        // The rule travels as a JSON string extra under criterionRule.
        intent.putExtra("criterionRule", rule.toJson().toString())
        startActivity(intent)
    }

    override fun onLicenseLimitExceeded() {
        val icon = ContextCompat.getDrawable(this, R.drawable.alert)
        val builder = AlertDialog.Builder(this)
        builder.setIcon(icon)
        builder.setTitle(R.string.import_rules_error_rule_limit_exceeded_title)
        builder.setMessage(R.string.import_rules_error_rule_limit_exceeded_message)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.import_rules_enter_credentials,
                DialogInterface.OnClickListener { dialog, which -> openCredentialsActivity() })
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful result from the credentials screen reloads all rules and re-checks the
        // license on a running scheduler.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            RuleManager.reloadAll()
            if (scheduleService != null && scheduleService!!.isSchedulerRunning) {
                scheduleService!!.checkLicense()
            }
            logLicense()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setTitle(getString(R.string.app_name))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("===== Launching EcoButler v{} =====", "1.9.6")
        setupActionBar()
        setupTitleClick()
        // Restores the connection state name saved by onSaveInstanceState and removes the key once
        // it is read.
        if (savedInstanceState != null) {
            val savedStateName = savedInstanceState!!.getString("connectionState")
            var savedState: ConnectionState? = null
            if (savedStateName != null) {
                // valueOf throws IllegalArgumentException if the stored name is not a
                // ConnectionState constant.
                savedState = ConnectionState.valueOf(savedStateName)
            }
            if (savedState != null) {
                logger.debug("Restoring previously saved state {}", savedState)
                savedInstanceState!!.remove("connectionState")
                if (scheduleService != null) {
                    scheduleService!!.setConnectionState(savedState)
                }
                updateStatus()
            }
        }

        // Show any pending notification
        val intent = getIntent()
        if (intent != null) {
            if (intent.getBooleanExtra("showNotification", false)) {
                showNotificationFromIntent(intent)
            }

            // Handle intents such as opening an A3R file
            val dataUri = intent.getData()
            // Clearing the data stops the same URI from prompting another import from this intent.
            intent.setData(null)
            handleDataUri(dataUri)
        }
        setContentView(R.layout.activity_main)
        // On the first start the welcome check runs; the intents info screen appears only on a
        // later start while its own flag is still set.
        if (Settings2.Companion.isFirstStart()) {
            checkWelcomeDialog()
        } else if (Settings2.Companion.isFirstStartWithIntents()) {
            openIntentsInfo()
        }
        if (!Settings2.Companion.isLocationSetByUser()) {
            scheduleLocationCheck()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches so the service no longer holds this activity's listener or callback.
        detachScheduleService()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_about -> {
                showAboutDialog()
                true
            }
            R.id.action_enter_credentials -> {
                openCredentialsActivity()
                true
            }
            R.id.action_export_profile -> {
                exportProfile()
                true
            }
            R.id.action_export_rules -> {
                exportRules()
                true
            }
            R.id.action_log -> {
                showLog()
                true
            }
            R.id.action_preferences -> {
                openPreferences()
                true
            }
            R.id.action_show_event_log -> {
                showEventLog()
                true
            }
            R.id.action_shutdown -> {
                shutdown()
                true
            }
            R.id.action_wipe -> {
                // Does nothing while no service is bound.
                scheduleService?.confirmDelete(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the foreground cancels a running import and unbinds the service; onResume binds
        // again.
        if (importTask != null && importTask!!.getStatus() == AsyncTask.Status.RUNNING) {
            importTask!!.cancel(true)
        }
        // The started-from-notification flag lasts only while the activity is in the foreground.
        Settings2.Companion.setStartedFromNotification(false)
        unbindScheduleService()
    }

    /**
     * Runs again after each invalidateOptionsMenu. Export rules needs rules; export profile needs
     * advanced options and an active profile; the event log needs non-empty ProfileFilePrefs.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val ruleManager = RuleManager
        val hasProfile = ruleManager.getActiveProfile() != null
        var menuItem = menu.findItem(R.id.action_export_rules)
        if (menuItem != null) {
            val noRules = hasNoRules()
            menuItem.setVisible(!noRules)
        }
        menuItem = menu.findItem(R.id.action_export_profile)
        if (menuItem != null) {
            menuItem.setVisible(Settings2.Companion.isAdvancedOptionsEnabled() && hasProfile)
        }
        menuItem = menu.findItem(R.id.action_show_event_log)
        if (menuItem != null) {
            menuItem.setVisible(!ProfileFilePrefs.INSTANCE.isEmpty)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    fun onPrivacyPolicy(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://policy.example/privacy-policy")))
    }

    override fun onResume() {
        super.onResume()
        val conf = Settings2.Companion.getConfig()
        logger.debug("Packets per second: "
                + conf.packetsPerSecond
                + ", Wait for confirmation: "
                + conf.isWaitForConfirmation
                + ", Suppress identical ACKs: "
                + conf.isSuppressIdenticalAcks
                + ", Acknowledge unknown packets: "
                + conf.isAcknowledgeUnknownPackets
                + ", idle threshold: "
                + conf.timeoutSeconds)

        // handle intent to show a notification
        val intent = getIntent()
        // Extras already handled in onCreate were removed, so a notification from the intent is
        // shown at most once.
        if (intent != null && intent.getBooleanExtra("showNotification", false)) {
            showNotificationFromIntent(getIntent())
        }
        bindScheduleService()
        UiUtil.setHomeButton(this, false)
        // bindService connects asynchronously, so this reaches only a service reference kept from
        // before; a fresh connection is handled in onServiceConnected.
        if (scheduleService != null) {
            scheduleService!!.notifyScheduler()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the enum name, or null without a service, for onCreate to restore.
        val connectionState: ConnectionState? = if (scheduleService == null) null else scheduleService!!.connectionState
        outState.putString("connectionState", if (connectionState == null) null else connectionState.name)
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is RuleListFragment) {
            // The only place ruleListFragment is assigned.
            ruleListFragment = fragment
        }
    }

    fun refreshOptionsMenu() {
        invalidateOptionsMenu()
    }

    /**
     * Works only if setupActionBar installed a TextView as the custom view; otherwise no tap
     * listener is set.
     */
    private fun setupTitleClick() {
        val actionBar: ActionBar? = getSupportActionBar()
        val customView: View? = if (actionBar == null) null else actionBar.getCustomView()
        val titleView: TextView? = if (customView is TextView) customView else null
        if (titleView != null) {
            titleView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onTitleTappedCount()
                }
            })
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger("MainActivity")
    }
}
