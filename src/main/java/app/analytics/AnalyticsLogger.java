/*
 * Sends events to Firebase Analytics through one shared instance. A missing analytics object makes
 * a call a no-op, and any failure inside Firebase becomes a logged warning. logLicenseActivated
 * reads the current license type and reports it through logEvent.
 */
package app.analytics;

import android.os.Bundle;

import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.droidcontrol.license.LicenseType;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.Intrinsics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AnalyticsLogger {
    public static final AnalyticsLogger instance;
    private static final Logger log;

    private AnalyticsLogger() {
    }

    static {
        AnalyticsLogger analyticsLogger = new AnalyticsLogger();
        instance = analyticsLogger;
        log = LoggerFactory.getLogger("Analytics");
    }

    public final void logEvent(FirebaseAnalytics firebaseAnalytics, String key, Bundle bundle) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (firebaseAnalytics == null) return;
        try {
            firebaseAnalytics.logEvent(key, bundle);
        } catch (Throwable e2) {
            log.warn("Could not log event", e2);
        }
    }

    public final void logLicenseActivated(FirebaseAnalytics firebaseAnalytics) {
        String name;
        LicenseType licenseType = LicenseManager.INSTANCE.getLicense().getLicenseType();
        // With no license type nothing is reported; otherwise the enum constant name becomes the
        // license_code parameter.
        if (licenseType == null || (name = licenseType.name()) == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("license_code", name);
        if (firebaseAnalytics == null) return;
        AnalyticsLogger.instance.logEvent(firebaseAnalytics, "license_activated", bundle);
    }
}
