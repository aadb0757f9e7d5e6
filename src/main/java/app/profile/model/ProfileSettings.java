/*
 * Holds the profile's refresh interval, which starts at zero.
 */
package app.profile.model;

import java.util.Collections;
import java.util.Set;

public class ProfileSettings {
    private int interval = 0;

    public ProfileSettings() {
        Collections.<Language>emptySet();
    }

    public void setDelay(long delay) {
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setRules(Set<Language> rules) {
        // A null set is rejected with an IllegalArgumentException.
        if (rules == null) {
            throw new IllegalArgumentException();
        }
    }
}
