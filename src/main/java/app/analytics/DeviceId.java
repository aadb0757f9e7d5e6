/*
 * Provides an installation id: a random 40-character lowercase hex string. It is created once,
 * stored in the app preferences and kept in a static cache after the first read.
 */
package app.analytics;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import java.security.SecureRandom;

public final class DeviceId {
    public static final DeviceId instance;
    private static String cachedId;

    private DeviceId() {
    }

    static {
        instance = new DeviceId();
    }

    private final String generateId() {
        SecureRandom secureRandom = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= 39; i++) {
            int nextInt = secureRandom.nextInt(16);
            // Maps 0-9 to '0'-'9' and 10-15 to 'a'-'f'; for example, 11 gives 11+97-10 = 98, which
            // is 'b'.
            sb.append((char) (nextInt < 10 ? nextInt + 48 : ((nextInt + 97) - 10)));
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "sb.toString()");
        return sb2;
    }

    private final String loadOrCreateId() {
        SharedPreferences pRef = AppContext.getPreferences();
        String pref = pRef.getString("__my_own_private_installation_id__", null);
        if (pref == null) {
            pref = generateId();
            SharedPreferences.Editor editor = pRef.edit();
            Intrinsics.checkNotNull(editor, "editor");
            editor.putString("__my_own_private_installation_id__", pref);
            // apply writes in the background. Because the id is cached just below, later calls in
            // this process return it even before the write finishes.
            editor.apply();
        }
        cachedId = pref;
        return pref;
    }

    public final String getId() {
        String str2 = cachedId;
        return str2 == null ? loadOrCreateId() : str2;
    }
}
