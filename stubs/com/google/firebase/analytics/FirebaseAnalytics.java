// Stand-in for Firebase Analytics (an analytics service, not served by Maven Central): events are
// logged through slf4j instead of being sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FirebaseAnalytics {
    private static final Logger logger = LoggerFactory.getLogger("FirebaseAnalytics");
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        logger.info("Analytics event {} {}", name, params);
    }
}
