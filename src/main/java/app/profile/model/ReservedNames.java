/*
 * Provides a fixed, read-only set of five names: page, profile, room, control and connection. Any
 * attempt to modify it throws UnsupportedOperationException.
 */
package app.profile.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ReservedNames {
    public static final Set<String> RESERVED_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "page",
            "profile",
            "room",
            "control",
            "connection")));
}
