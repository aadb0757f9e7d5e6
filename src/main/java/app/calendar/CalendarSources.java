/*
 * Process-wide calendar source built once when the class loads, so its list of sources is fixed at
 * that moment. If write access to external storage is granted, the list holds one
 * FileCalendarSource reading .ics files from a calendars folder under the app's external files
 * directory. Otherwise the list is empty and every lookup finds nothing.
 */
package app.calendar;

import android.content.Context;

import app.analytics.AppContext;

import com.dalrovia.util.AppPermission;
import com.dalrovia.util.PermissionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CalendarSources extends MasterCalendarSource {
    /**
     * Declared before the static block so that the companion exists when the constructor asks it
     * for the sources.
     */
    public static final Companion companion = new Companion(null);
    private static final CalendarSources instance;

    private CalendarSources() {
        super(Companion.access$getSources(companion));
    }

    static {
        instance = new CalendarSources();
    }

    public static final CalendarSources getInstance() {
        return instance;
    }

    public static final class Companion {
        private Companion() {
        }

        public static final List access$getSources(Companion companion) {
            return companion.buildSources();
        }

        private final List<CalendarSource> buildSources() {
            ArrayList<CalendarSource> arrayList = new ArrayList<>();
            if (PermissionHandler.INSTANCE.hasPermission(AppPermission.WRITE_EXTERNAL_STORAGE)) {
                File externalCalendarDir = externalCalendarDir();
                if (externalCalendarDir != null) {
                    arrayList.add(new FileCalendarSource(externalCalendarDir, "ext:calendars", true));
                }
            }
            return arrayList;
        }

        private final File externalCalendarDir() {
            File file = null;
            if (PermissionHandler.INSTANCE.hasPermission(AppPermission.WRITE_EXTERNAL_STORAGE)) {
                Context context2 = AppContext.getContext();
                File externalFilesDir = context2.getExternalFilesDir(null);
                // The resulting path is <external files dir>/<application label>/calendars.
                file = new File(new File(externalFilesDir, context2.getApplicationInfo().loadLabel(context2.getPackageManager()).toString()), "calendars");
            }
            return file;
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker g_2Var) {
            this();
        }

        public final CalendarSources getInstance() {
            return CalendarSources.getInstance();
        }
    }
}
