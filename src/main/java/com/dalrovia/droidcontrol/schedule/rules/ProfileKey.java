/*
 * Identifies a profile at a particular revision. Two keys are equal only when both the profile ID
 * and the revision match, and toString prints them as "id@revision", for example "p1@3".
 */
package com.dalrovia.droidcontrol.schedule.rules;

import app.profile.model.Profile;

import java.util.Objects;

public final class ProfileKey {
    private final String profileId;
    private final int revision;

    public ProfileKey(String profileId, int revision) {
        this.profileId = profileId;
        this.revision = revision;
    }

    public final String getProfileId() {
        return this.profileId;
    }

    public final int getRevision() {
        return this.revision;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ProfileKey) {
            String ownId = this.profileId;
            ProfileKey otherKey = (ProfileKey)other;
            if (Objects.equals(ownId, otherKey.profileId) && this.revision == otherKey.revision) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines the ID's hash, multiplied by a char constant widened to int, with the revision,
        // and overflow wraps. This requires a non-null profileId.
        return this.profileId.hashCode() * '\u26b6' + this.revision;
    }

    @Override
    public String toString() {
        return this.profileId + '@' + this.revision;
    }

    /**
     * Takes the revision from the interval value in the profile's settings.
     */
    public ProfileKey(Profile profile) {
        this(profile.getId(), profile.getSettings().getInterval());
    }
}
