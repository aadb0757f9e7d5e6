/*
 * Base activity that gets a Firebase Analytics instance in either onCreate variant and forwards
 * logging calls to AnalyticsLogger. Until onCreate has run, the analytics field is null. In that
 * state logEvent does nothing, and logLicense passes null to AnalyticsLogger, which then skips the
 * report.
 */
package app.analytics;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
    private FirebaseAnalytics analytics;

    private final void initAnalytics() {
        this.analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Fills in omitted arguments: bit 2 of the mask marks the bundle as left out, so it becomes
     * null. A non-null final argument is refused with an exception.
     */
    public static void logEventDefaults(BaseActivity baseActivity, String str, Bundle bundle, int i2, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: logEvent");
        }
        if ((i2 & 2) != 0) {
            bundle = null;
        }
        baseActivity.logEvent(str, bundle);
    }

    public final void logEvent(String str, Bundle bundle) {
        Intrinsics.checkNotNullParameter(str, "key");
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics == null) return;
        AnalyticsLogger.instance.logEvent(firebaseAnalytics, str, bundle);
    }

    public final void logLicense() {
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        AnalyticsLogger.instance.logLicenseActivated(firebaseAnalytics);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initAnalytics();
    }

    @Override
    public void onCreate(Bundle bundle, PersistableBundle persistableBundle) {
        super.onCreate(bundle, persistableBundle);
        initAnalytics();
    }
}
