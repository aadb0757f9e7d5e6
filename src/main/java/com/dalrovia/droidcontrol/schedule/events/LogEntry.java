/*
 * Builds immutable event-log entries, each with a kind, a millisecond timestamp, an optional
 * message, optional details and an id. Each Companion factory picks the ScheduleEvent, the text
 * and, where given, the timestamp. It then goes through a chain of constructors that default the
 * time to the current clock, turn a string resource into text, or null out the message or details
 * through a bit mask. Every chain ends in the four-argument private constructor, the one place
 * that assigns fields and draws the id.
 */
package com.dalrovia.droidcontrol.schedule.events;

import com.dalrovia.aycontrol.scheduler.R;

import app.analytics.AppContext;
import app.connection.ConnectionState;
import app.profile.model.Datapoint;
import app.profile.model.Profile;
import app.rule.Rule;
import app.rule.RuleException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A single entry of the event log.
 */
public final class LogEntry {
    private final ScheduleEvent type;
    private final long timestamp;
    private final String message;
    private final String details;
    /**
     * Taken from idCounter, so ids rise by one per constructed entry across all threads, starting
     * at 1 in each process.
     */
    private final long id;

    private static final AtomicLong idCounter = new AtomicLong();
    public static final LogEntry.Companion Companion = new LogEntry.Companion((DefaultConstructorMarker)null);

    /**
     * Creates a new SimpleDateFormat on each call, because that class must not be shared between
     * threads without locking; the pattern has no year and uses the default time zone.
     */
    private final String formatTimestamp(long timestamp) {
        String patternString = "MM-dd HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(patternString, Locale.US);
        return formatter.format(new Date(timestamp));
    }

    // Getter for type
    public final ScheduleEvent getType() {
        return this.type;
    }

    // Getter for timestamp
    public final long getTimestamp() {
        return this.timestamp;
    }

    // Getter for message
    public final String getMessage() {
        return this.message;
    }

    // Getter for details
    public final String getDetails() {
        return this.details;
    }

    // Getter for id
    public final long getId() {
        return this.id;
    }

    // toString method
    public String toString() {
        // Shows the timestamp as month-day and hours:minutes:seconds rather than raw milliseconds;
        // a null message or details prints as "null".
        return "LogEntry{" +
                "type=" + this.type +
                ", timestamp=" + this.formatTimestamp(this.timestamp) +
                ", message=" + this.message +
                ", details=" + this.details + '}';
    }

    private LogEntry(ScheduleEvent type, long timestamp, String message, String details) {
        this.type = type;
        this.timestamp = timestamp;
        this.message = message;
        this.details = details;
        // Every other constructor ends here, so each entry gets exactly one id even when several
        // constructors are chained.
        this.id = idCounter.incrementAndGet();
    }

    // Mask bit 8 leaves details at its default (null)
    LogEntry(ScheduleEvent type, long timestamp, String message, String details, int i, DefaultConstructorMarker $constructor_marker) {
        this(type, timestamp, message, (i & 8) != 0 ? null : details);
    }

    public LogEntry(ScheduleEvent type, int messageResId, DefaultConstructorMarker $constructor_marker) {
        this(type, messageResId);
    }

    // Resolves the message from a string resource
    private LogEntry(ScheduleEvent type, int messageResId) {
        // The (type, message) constructor then supplies the current time and null details.
        this(type, Companion.resolveMessage(messageResId));
    }

    public/* synthetic */ LogEntry(ScheduleEvent type, long timestamp, String message, String details, DefaultConstructorMarker $constructor_marker) {
        this(type, timestamp, message, details);
    }

    public LogEntry(ScheduleEvent type, String message, String details, DefaultConstructorMarker $constructor_marker) {
        this(type, message, details);
    }

    public LogEntry(ScheduleEvent type, String message, DefaultConstructorMarker $constructor_marker) {
        this(type, message);
    }

    private LogEntry(ScheduleEvent type, String message) {
        // Mask 8 makes details null, and the entry is stamped with the current wall-clock time.
        this(type, System.currentTimeMillis(), message, null, 8, null);
    }

    // Mask bit 2 leaves message at its default (null)
    LogEntry(ScheduleEvent type, String message, int i, DefaultConstructorMarker $constructor_marker) {
        this(type, (i & 2) != 0 ? null : message);
    }

    // Secondary private constructor
    private LogEntry(ScheduleEvent type, String message, String details) {
        this(type, System.currentTimeMillis(), message, details);
    }

    public static final class Companion {
        /**
         * Looks up text through the context from AppContext.getContext(), so that context must be
         * available before any resource-based entry is built.
         */
        private final String resolveMessage(int messageResId) {
            String message = AppContext.getContext().getString(messageResId);
            Intrinsics.checkNotNullExpressionValue(message, "AppContext.getContext().getString(messageResId)");
            return message;
        }

        private final String formatMessage(int messageResId, Object... formatArgs) {
            // Arrays.copyOf passes the arguments on as the varargs of getString, which puts them
            // into the resource's format placeholders.
            String message = AppContext.getContext().getString(messageResId, Arrays.copyOf(formatArgs, formatArgs.length));
            Intrinsics.checkNotNullExpressionValue(message, "AppContext.getContext().…essageResId, *formatArgs)");
            return message;
        }

        public final LogEntry readAddressError(Datapoint readAddress) {
            Intrinsics.checkNotNullParameter(readAddress, "readAddress");

            // The datapoint's name becomes the details; no time is passed, so the entry gets the
            // current time.
            return new LogEntry(
                    ScheduleEvent.STATUS_ADDRESS_ERROR,
                    this.resolveMessage(R.string.title_address_could_not_be_read),
                    readAddress.getName(),
                    null
            );
        }

        public final LogEntry writeAddressError(Datapoint writeAddress) {
            Intrinsics.checkNotNullParameter(writeAddress, "writeAddress");
            return new LogEntry(
                    ScheduleEvent.STATUS_ADDRESS_ERROR,
                    this.resolveMessage(R.string.title_address_could_not_be_written),
                    writeAddress.getName(),
                    null
            );
        }

        public final LogEntry appUpdated(String version) {
            Intrinsics.checkNotNullParameter(version, "version");

            // String.format fills the version into the message_version_format_string resource
            // using the default locale, and that text becomes the details.
            return new LogEntry(ScheduleEvent.APP_UPDATED, this.resolveMessage(R.string.title_app_updated),
                    String.format(this.resolveMessage(R.string.message_version_format_string), Arrays.copyOf(new Object[]{version}, 1)),
                    null);
        }

        public final LogEntry connectionState(ConnectionState connectionState) {
            Intrinsics.checkNotNullParameter(connectionState, "connectionState");
            // Only the three failure states produce an entry. CONNECTED, CONNECTING and
            // FAILED_TEMPORARILY return null, which the caller has to check, and a constant not
            // listed here throws NoWhenBranchMatchedException.
            switch(connectionState) {
                case DISCONNECTED:
                    return new LogEntry(ScheduleEvent.STATUS_CONNECTION_ERROR, R.string.ecobutler_status_knx_disconnected, (DefaultConstructorMarker)null);
                case NO_NETWORK:
                    return new LogEntry(ScheduleEvent.STATUS_CONNECTION_ERROR, R.string.connection_error_no_network, (DefaultConstructorMarker)null);
                case NO_MORE_CONNECTIONS:
                    return new LogEntry(ScheduleEvent.STATUS_CONNECTION_ERROR, R.string.ecobutler_status_no_knx_tunneling_slots, (DefaultConstructorMarker)null);
                case CONNECTED:
                case CONNECTING:
                case FAILED_TEMPORARILY:
                    return null;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

        public final LogEntry licenseExpired() {
            return new LogEntry(ScheduleEvent.LICENSE_ERROR, R.string.background_check_license_expired, (DefaultConstructorMarker)null);
        }

        public final LogEntry licenseNotFound() {
            return new LogEntry(ScheduleEvent.LICENSE_ERROR, R.string.background_check_license_not_found, (DefaultConstructorMarker)null);
        }

        public final LogEntry processingRule(long timestamp, Rule rule) {
            Intrinsics.checkNotNullParameter(rule, "rule");
            // Uses the caller's timestamp rather than the clock, and mask 8 so details stay null;
            // the message is the rule's name.
            return new LogEntry(ScheduleEvent.PROCESSING_RULE, timestamp, rule.getName(), null, 8, (DefaultConstructorMarker) null);
        }

        public final LogEntry profileUpdated(Profile profile) {
            Intrinsics.checkNotNullParameter(profile, "profile");

            // The message is the profile's localized label, and the details are the
            // profile_revision text filled with the settings' interval value.
            return new LogEntry(
                    ScheduleEvent.PROFILE_UPDATED,
                    profile.getLabel().getLocalized(),
                    this.formatMessage(R.string.profile_revision, profile.getSettings().getInterval()),
                    null
            );
        }

        public final LogEntry ruleActivated(long timestamp, Rule rule) {
            Intrinsics.checkNotNullParameter(rule, "rule");

            return new LogEntry(ScheduleEvent.RULE_ACTIVATED, timestamp, rule.getName(), null, 8, null);
        }

        public final LogEntry backupSaved(String fileName) {
            Intrinsics.checkNotNullParameter(fileName, "fileName");
            // The file name becomes the message, with the current time and no details.
            return new LogEntry(ScheduleEvent.RULE_BACKUP_SAVED, fileName, (DefaultConstructorMarker)null);
        }

        public final LogEntry ruleDeactivated(long timestamp, Rule rule) {
            Intrinsics.checkNotNullParameter(rule, "rule");
            return new LogEntry(ScheduleEvent.RULE_DEACTIVATED, timestamp, rule.getName(), null, 8, (DefaultConstructorMarker)null);
        }

        public final LogEntry ruleException(long timestamp, Rule rule, RuleException e) {
            Intrinsics.checkNotNullParameter(rule, "rule");
            // A null exception gives empty-string details instead of null.
            return new LogEntry(ScheduleEvent.RULE_EXCEPTION, timestamp, rule.getName(), e != null ? e.toString() : "", (DefaultConstructorMarker)null);
        }

        public final LogEntry serverConnected() {
            // Mask 2 nulls the message, so this and the other server entries carry only their
            // type, the current time and null details.
            LogEntry logEntry = new LogEntry(ScheduleEvent.STATUS_SERVER_CONNECTED, null, 2, null);
            return logEntry;
        }

        public final LogEntry serverQuit() {
            return new LogEntry(ScheduleEvent.STATUS_SERVER_QUIT, null, 2, null);
        }

        public final LogEntry serverReconnected() {
            return new LogEntry(ScheduleEvent.STATUS_SERVER_RECONNECTED, null, 2, null);
        }

        public final LogEntry serverReset() {
            return new LogEntry(ScheduleEvent.STATUS_SERVER_RESET, null, 2, null);
        }

        public final LogEntry serverStarted() {
            return new LogEntry(ScheduleEvent.STATUS_SERVER_STARTED, null, 2, null);
        }

        public final LogEntry startedAfterReboot() {
            // The resource is resolved here and passed as a plain message, so the entry gets the
            // current time and null details.
            return new LogEntry(ScheduleEvent.STARTED_AFTER_REBOOT, this.resolveMessage(R.string.title_started_after_reboot), (DefaultConstructorMarker)null);
        }

        private Companion() {
        }

        public/* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
