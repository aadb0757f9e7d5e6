/*
 * Ages a non-default license from its stored issue and last-verified times, decides whether to
 * warn about it or revoke it, and runs one background thread that periodically asks the portal for
 * a fresh license. checkLicense is the entry point. It counts checks with bad timestamps, restarts
 * the update schedule with a delay derived from the last verification, and maps the license age to
 * a LicenseState. The scheduled UpdateTask calls updateLicense and then reschedules itself on the
 * current executor, so stopUpdates followed by scheduleUpdate is how the timing is replaced.
 * Persistent license data lives in LicenseManager.INSTANCE.
 */
package com.dalrovia.droidcontrol.license;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.analytics.AppContext;
import app.portal.client.LicenseResponse;
import app.portal.client.PortalClient;
import app.portal.client.PortalStatus;
import app.portal.client.StatusCode;
import app.profile.model.ConfiguredLocaleProvider;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class BackgroundCheckManager {

	private static final Logger logger = LoggerFactory.getLogger("BackgroundCheckManager");

	private static final BackgroundCheckManager INSTANCE = new BackgroundCheckManager();
	/**
	 * Consecutive checkLicense calls with an unset or future-dated timestamp. A call where both
	 * timestamps are valid resets it, and the fifth failure in a row revokes the license.
	 */
	private int failedChecks;
	/**
	 * Created on the first scheduling and reused afterwards, so its interval stays the one from
	 * that first call.
	 */
	private UpdateTask updateTask;
	/**
	 * Created already running, so scheduleUpdate does nothing until stopUpdates has shut it down.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	public static final Companion Companion = new Companion(null);

	public static final BackgroundCheckManager getSingleton() {
		return INSTANCE;
	}

	public static final org.slf4j.Logger getLogger() {
		return logger;
	}

	/**
	 * Static accessor the inner task uses to reach the current executor, which scheduleUpdate
	 * replaces.
	 */
	public static final ScheduledExecutorService getScheduler(BackgroundCheckManager manager) {
		return manager.scheduler;
	}

	// A warning is due when none was recorded yet or the last one is at least 24 hours old.
	private final boolean isCheckDue() {
		long lastWarningTime = LicenseManager.INSTANCE.getLastSyncTime();
		// 86400000 ms is 24 hours: a last sync 25 hours ago makes the check due, one 23 hours ago
		// does not.
		return lastWarningTime == 0L || System.currentTimeMillis() - lastWarningTime >= 86400000L;
	}

	// A timestamp is valid when it is set and lies no more than 24 hours in the future.
	private final boolean isTimestampValid(long timestamp) {
		boolean valid = false;
		if (timestamp == 0L) {
			return false;
		}
		// 3600000 ms is one hour, and integer division truncates toward zero. A timestamp 23.5 h
		// ahead gives -23 and is valid, one 24.5 h ahead gives -24 and is not, and any past
		// timestamp gives 0 or more and is valid.
		return (System.currentTimeMillis() - timestamp) / 3600000 > -24 ? true : valid;
	}

	private final void revokeLicense(Runnable onLicenseRevokedTask) {
		LicenseManager licenseManager = LicenseManager.INSTANCE;
		licenseManager.resetLicense();
		licenseManager.setEnabledFlag(true);
		// Runs the callback on the calling thread after the reset; the callback must not be null.
		onLicenseRevokedTask.run();
	}

	private final void scheduleUpdate(long delay, long interval) {
		ScheduledExecutorService currentScheduler = scheduler;
		// Returns without scheduling while the current executor is live, so a second call cannot
		// start a parallel chain.
		if (currentScheduler != null) {
			if (!currentScheduler.isShutdown()) {
				return;
			}
		}
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
		scheduler = service;
		if (this.updateTask == null) {
			this.updateTask = new UpdateTask(interval);
		}
		service.schedule(this.updateTask, delay, TimeUnit.MILLISECONDS);
	}

	private final void stopUpdates() {
		logger.debug("Stopping license update");
		ScheduledExecutorService currentScheduler = scheduler;
		if (currentScheduler != null && !currentScheduler.isShutdown()) {
			scheduler.shutdownNow();
		}
	}

	/**
	 * Synchronized so that concurrent callers do not interleave updates to failedChecks and the
	 * scheduler swap.
	 */
	public final synchronized BackgroundCheckManager.LicenseState checkLicense(Runnable onLicenseRevokedTask) {
		LicenseManager licenseManager = LicenseManager.INSTANCE;
		// Field-wise equals against the shared default; a match skips all counting, timing and
		// scheduling.
		if (Objects.equals(licenseManager.getLicense(), LicenseInfo.getInstance(AppContext.isArc()))) {
			return BackgroundCheckManager.LicenseState.DEFAULT_LICENSE_ACTIVE;
		} else {
			final long timestamp = licenseManager.getIssueTime();
			final long lastLicenseUpdate = licenseManager.getLastVerifiedTime();
			final boolean validInstallationTimestamp = this.isTimestampValid(timestamp);
			final boolean validCheckTimestamp = this.isTimestampValid(lastLicenseUpdate);
			if (validInstallationTimestamp && validCheckTimestamp) {
				this.failedChecks = 0;
			} else {
				logger.debug("Installation timestamp: " + timestamp + " valid: " + validInstallationTimestamp + "\n" + "Update timestamp: " + lastLicenseUpdate + " valid: " + validCheckTimestamp);
				++this.failedChecks;
				if (this.failedChecks >= 5) {
					logger.error("License could not be verified. Revoking license.");
					this.revokeLicense(onLicenseRevokedTask);
					// Returns before rescheduling, so whatever schedule was running stays in
					// place.
					return BackgroundCheckManager.LicenseState.LICENSE_EXPIRED;
				}
			}
			final long currentTime = System.currentTimeMillis();
			final long uptime = currentTime - timestamp;
			long timeSinceLastUpdate = currentTime - lastLicenseUpdate;
			logger.debug("License was installed on " + new Date(timestamp));
			logger.debug("Last update attempt was on " + new Date(lastLicenseUpdate));
			// Defaults are a 12 h interval and a 30 min delay. With valid times the next run is
			// due 24 h after the last verification: verified 20 h ago gives a 4 h delay, and 30 h
			// ago gives a negative delay that Math.max raises to 500 ms. With a bad timestamp both
			// delay and interval are 30 min.
			long interval = 43200000L;
			long delay = 1800000L;
			if (validInstallationTimestamp && validCheckTimestamp) {
				delay = 86400000L - timeSinceLastUpdate;
			} else {
				interval = 1800000L;
			}

			// Shutdown must come first, because scheduleUpdate ignores the call while the old
			// executor runs.
			this.stopUpdates();
			this.scheduleUpdate(Math.max(delay, 500L), interval);
			BackgroundCheckManager.LicenseState licenseState;
			// Age bands from issue time: under 14 days (1209600000 ms) is OK, under 21 days is a
			// first warning, under 28 days a second warning, each only when isCheckDue holds, and
			// older licenses are revoked. An issue time of 0 makes uptime the current epoch time,
			// so it falls in the revoke branch.
			if (uptime < 1209600000L) {
				licenseState = BackgroundCheckManager.LicenseState.OK;
			} else if (uptime < 1814400000L) {
				licenseState = this.isCheckDue() ? BackgroundCheckManager.LicenseState.DISPLAY_FIRST_WARNING : BackgroundCheckManager.LicenseState.OK;
			} else if (uptime < 2419200000L) {
				licenseState = this.isCheckDue() ? BackgroundCheckManager.LicenseState.DISPLAY_SECOND_WARNING : BackgroundCheckManager.LicenseState.OK;
			} else {
				this.revokeLicense(onLicenseRevokedTask);
				licenseState = BackgroundCheckManager.LicenseState.LICENSE_EXPIRED;
			}

			return licenseState;
		}
	}

	/**
	 * Runs on the scheduler thread and returns true only when the portal answered with a license
	 * that was then installed.
	 */
	public boolean updateLicense() {
		final LicenseManager licenseManager = LicenseManager.INSTANCE;
		final String username = licenseManager.getOwnerName();
		// The owner name and email are passed to PortalClient as its username and password.
		final String password = licenseManager.getOwnerEmail();
		final String deviceToken = licenseManager.getDeviceToken();
		final String licenseKey = licenseManager.getLicenseKey();
		boolean success = false;

		try {
			// The verified time is touched before the request, so even a failed or throwing
			// attempt counts as a verification for isTimestampValid.
			licenseManager.touchLastVerified();
			LicenseResponse licenseResponse = (new PortalClient(username, password, ConfiguredLocaleProvider.INSTANCE, true)).requestLicense(deviceToken, licenseKey);
			if (licenseResponse.isSuccess()) {
				licenseManager.setLicenseKey(licenseResponse.getToken());
				byte[] licensePList = licenseResponse.getLicensePList();
				byte[] signature = licenseResponse.getSignature();
				licenseManager.installLicense(licensePList, signature);
				success = true;
			} else {
				PortalStatus status = licenseResponse.getStatus();
				// Only a NOTFOUND status clears the license, and other failures leave it
				// installed; a null status yields null and skips this.
				if ((status != null ? status.getCode() : null) == StatusCode.NOTFOUND) {
					licenseManager.setOptionFlag(true);
					licenseManager.resetLicense();
				}
			}
		} catch (IOException e) {
		}

		// An IOException from the request ends here with false, after the verified time was
		// already updated.
		return success;
	}

	public enum LicenseState {
		DEFAULT_LICENSE_ACTIVE,
		OK,
		DISPLAY_FIRST_WARNING,
		DISPLAY_SECOND_WARNING,
		LICENSE_EXPIRED,
		LICENSE_NOT_FOUND
	}

	public static final class Companion {
		/**
		 * Returns the same object as getSingleton.
		 */
		public final BackgroundCheckManager getInstance() {
 			return BackgroundCheckManager.getSingleton();
		}

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	private final class UpdateTask implements Runnable {

		private final long interval;

		public UpdateTask(long interval) {
			this.interval = interval;
		}

		@Override
		public void run() {
			final LicenseManager licenseManager = LicenseManager.INSTANCE;
			// Updates only when LicenseManager reports not enabled or holds exactly the default
			// instance; this is a reference comparison, unlike the equals used in checkLicense.
			if (!licenseManager.isEnabled() || licenseManager.getLicense() == LicenseInfo.getInstance(AppContext.isArc())) {
				if (BackgroundCheckManager.this.updateLicense()) {
					BackgroundCheckManager.getLogger().debug("License update attempt was successful");
				} else {
					BackgroundCheckManager.getLogger().warn("License update attempt failed");
				}
			}

			final long millisToWait = this.interval;
			// Reads the executor field on each run rather than keeping its own, so the task
			// follows whichever executor is current.
			final ScheduledExecutorService service = BackgroundCheckManager.getScheduler(BackgroundCheckManager.this);
			if (service != null) {
				service.schedule(this, millisToWait, TimeUnit.MILLISECONDS);
			}

		}
	}

}
