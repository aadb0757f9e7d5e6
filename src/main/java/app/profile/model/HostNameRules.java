package app.profile.model;

import java.util.regex.Pattern;

/**
 * Rules on the host names of connections. A host known by a name, not only by its numeric
 * address, is preferred: its connection attempts start after those to numeric addresses.
 */
public final class HostNameRules {
    private static final Pattern NUMERIC = Pattern.compile("[0-9.]+|.*:.*");

    private HostNameRules() {
    }

    public static boolean isPreferredHost(String hostName) {
        return hostName != null && !NUMERIC.matcher(hostName).matches();
    }
}
