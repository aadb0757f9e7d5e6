/*
 * Brings the app's resource configuration in line with the locale from ConfiguredLocaleProvider:
 * updateLocale reads the current locale, compares the two with a null-tolerant check, and rewrites
 * the configuration only when they differ. The shared instance holds no state.
 */
package app.profile;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import app.profile.model.ConfiguredLocaleProvider;

import java.util.Locale;
import java.util.Objects;

public final class LocaleUpdater {
    public static final LocaleUpdater instance = new LocaleUpdater();

    private LocaleUpdater() {
    }

    /**
     * On API level 24 and later the primary locale is the first entry of the configuration's
     * locale list; earlier releases expose only the single locale field.
     */
    private Locale currentLocale(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        } else {
            return configuration.locale;
        }
    }

    private void applyLocale(Context context, Configuration configuration, Locale locale) {
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public void updateLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale configuredLocale = ConfiguredLocaleProvider.INSTANCE.getLocale();
        if (!Objects.equals(configuredLocale, currentLocale(configuration))) {
            applyLocale(context, configuration, configuredLocale);
        }
    }
}
