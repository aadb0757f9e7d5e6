/*
 * Holds one set of transfer settings: packet rate, acknowledgement flags, confirmation waiting and
 * a timeout in seconds. Every field is final and set in the constructor, so a snapshot's values
 * cannot change after it is built.
 */
package app.profile;

public final class SettingsSnapshot {

    private final int packetsPerSecond;
    private final boolean acknowledgeUnknownPackets;
    private final boolean waitForConfirmation;
    private final boolean suppressIdenticalAcks;
    private final int timeoutSeconds;

    /**
     * Arguments are stored as given, with no range check, so callers are responsible for passing a
     * sensible rate and timeout.
     */
    public SettingsSnapshot(
            final int packetsPerSecond,
            final boolean acknowledgeUnknownPackets,
            final boolean waitForConfirmation,
            final boolean suppressIdenticalAcks,
            final int timeoutSeconds
    ) {
        this.packetsPerSecond = packetsPerSecond;
        this.acknowledgeUnknownPackets = acknowledgeUnknownPackets;
        this.waitForConfirmation = waitForConfirmation;
        this.suppressIdenticalAcks = suppressIdenticalAcks;
        this.timeoutSeconds = timeoutSeconds;
    }

    public final int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public int getPacketsPerSecond() {
        return packetsPerSecond;
    }

    public boolean isSuppressIdenticalAcks() {
        return suppressIdenticalAcks;
    }

    public boolean isWaitForConfirmation() {
        return waitForConfirmation;
    }

    public boolean isAcknowledgeUnknownPackets() {
        return acknowledgeUnknownPackets;
    }
}
