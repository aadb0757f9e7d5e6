/*
 * Keeps one in-memory event log for the process and notifies registered listeners whenever it
 * grows. Each log method builds a LogEntry through LogEntry.Companion and hands it to addEntry,
 * which trims the oldest entry, appends the new one and calls every listener. The log methods,
 * getEntries, isEmpty and clearAll are all synchronized on INSTANCE, so they never interleave.
 * Rule activations and deactivations are checked against two revision maps, so a rule is logged
 * only when its state or revision changes.
 */
package com.dalrovia.droidcontrol.schedule.events;

import app.connection.ConnectionState;
import app.profile.model.Datapoint;
import app.profile.model.Profile;
import app.rule.Rule;
import app.rule.RuleException;

import com.dalrovia.droidcontrol.schedule.service.ScheduleListener;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProfileFilePrefs implements ScheduleListener {
    public static final ProfileFilePrefs INSTANCE = new ProfileFilePrefs();
    private static final Logger logger = LoggerFactory.getLogger("EventLog");
    /**
     * The synchronized wrapper lets addListener and removeListener run without the INSTANCE lock,
     * but iteration still has to hold the set's own lock, as addEntry does.
     */
    private static final Set<EventListener> listeners = Collections.synchronizedSet(new HashSet<>());
    private static final LinkedList<LogEntry> entries = new LinkedList<>();
    /**
     * Maps a rule id to the revision last logged as activated; deactivatedRevisions does the same
     * for deactivations.
     */
    private static final HashMap<String, Integer> activatedRevisions = new HashMap<>();
    private static final HashMap<String, Integer> deactivatedRevisions = new HashMap<>();

    private static final int MAX_SIZE_LOG = 1000;

    private ProfileFilePrefs() {
    }

    private final void addEntry(LogEntry entry) {
        logger.trace(String.valueOf(entry));
        // Trimming happens before appending, so the log levels off at 1001 entries: at 1001 the
        // head is removed and the new entry brings it back to 1001.
        if (entries.size() > MAX_SIZE_LOG) {
            entries.remove(0);
        }

        entries.add(entry);
        Set<EventListener> listenerSet = listeners;
        Intrinsics.checkNotNullExpressionValue(listenerSet, "listeners");
        // The unlocked emptiness check skips the set's lock when no one is listening, but the loop
        // itself must hold that lock to iterate safely.
        if (!listenerSet.isEmpty()) {
            listenerSet = listeners;
            Intrinsics.checkNotNullExpressionValue(listenerSet, "listeners");
            synchronized(listenerSet) {
                listenerSet = listeners;
                Intrinsics.checkNotNullExpressionValue(listenerSet, "listeners");
                Iterator iterator = ((Iterable)listenerSet).iterator();

                while(true) {
                    if (!iterator.hasNext()) {
                        Unit unit = Unit.INSTANCE;
                        break;
                    }

                    EventListener it = (EventListener)iterator.next();
                    // Listeners run on the logging thread while both the INSTANCE lock and the
                    // set's lock are held, so onEvent must not add or remove listeners; other
                    // threads that log wait until it returns.
                    it.onEvent();
                }
            }
        }

    }

    private final boolean isRevisionChanged(Rule rule, Map<String, Integer> rev) {
        int currentRevision = rule.getRevision();
        // put records the current revision and returns the old one, so checking also updates the
        // map, and a missing id counts as changed. Example: stored 3 and current 3 gives false;
        // stored 3 and current 4 gives true and stores 4.
        Integer savedReseival = (Integer)rev.put(rule.getId(), currentRevision);
        return savedReseival == null || savedReseival != currentRevision;
    }

    private final boolean isActivationChanged(Rule rule) {
        return this.isRevisionChanged(rule, activatedRevisions);
    }

    private final boolean isDeactivationChanged(Rule rule) {
        return this.isRevisionChanged(rule, deactivatedRevisions);
    }

    @Override
    public synchronized void onRuleStart(long timestamp, Rule rule) {
        Intrinsics.checkNotNullParameter(rule, "rule");
        this.addEntry(LogEntry.Companion.processingRule(timestamp, rule));
    }

    @Override
    public synchronized void onRuleEnd(long timestamp, Rule rule, RuleException e) {
        Intrinsics.checkNotNullParameter(rule, "rule");
        Intrinsics.checkNotNullParameter(e, "e");
        this.addEntry(LogEntry.Companion.ruleException(timestamp, rule, e));
    }

    public final void addListener(EventListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.add(listener);
    }

    public final synchronized List<LogEntry> getEntries() {
        // Returns a copy, oldest first, so callers can read it while new entries are appended.
        List<LogEntry> result = new ArrayList<>();
        Iterator<LogEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }

        return result;
    }

    public final synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    public final synchronized void logAddressErrors(Datapoint readAddress, Datapoint writeAddress) {
        if (readAddress != null) {
            this.addEntry(LogEntry.Companion.readAddressError(readAddress));
        }

        if (writeAddress != null) {
            this.addEntry(LogEntry.Companion.writeAddressError(writeAddress));
        }

    }


    public final synchronized void logAppUpdated(String version) {
        Intrinsics.checkNotNullParameter(version, "version");
        this.addEntry(LogEntry.Companion.appUpdated(version));
    }

    public final synchronized void logServerConnected() {
        this.addEntry(LogEntry.Companion.serverConnected());
    }

    public final synchronized void logConnectionState(ConnectionState connectionState) {
        Intrinsics.checkNotNullParameter(connectionState, "connectionState");
        LogEntry entry = LogEntry.Companion.connectionState(connectionState);
        if (entry != null) {
            // A null entry means a state that is not logged, such as CONNECTED.
            this.INSTANCE.addEntry(entry);
        }

    }

    public final synchronized void logLicenseExpired() {
        this.addEntry(LogEntry.Companion.licenseExpired());
    }

    public final synchronized void logLicenseNotFound() {
        this.addEntry(LogEntry.Companion.licenseNotFound());
    }

    public final synchronized void logProfileUpdated(Profile profile) {
        Intrinsics.checkNotNullParameter(profile, "profile");
        this.addEntry(LogEntry.Companion.profileUpdated(profile));
    }

    public final synchronized void logServerReconnected() {
        this.addEntry(LogEntry.Companion.serverReconnected());
    }

    public final synchronized void logServerReset() {
        this.addEntry(LogEntry.Companion.serverReset());
    }

    public final synchronized void logRuleActivated(long timestamp, Rule rule) {
        Intrinsics.checkNotNullParameter(rule, "rule");
        // Logs only when the rule's revision differs from its last logged activation, then forgets
        // its deactivation so the next one logs. Example: activate rev 3 logs, activating rev 3
        // again is skipped, deactivate rev 3 logs, activate rev 3 logs again.
        if (this.isActivationChanged(rule)) {
            deactivatedRevisions.remove(rule.getId());
            this.addEntry(LogEntry.Companion.ruleActivated(timestamp, rule));
        }

    }
    public final synchronized void logBackupSaved(String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.addEntry(LogEntry.Companion.backupSaved(fileName));
    }

    public final synchronized void logRuleDeactivated(long timestamp, Rule rule) {
        Intrinsics.checkNotNullParameter(rule, "rule");
        // Mirror of logRuleActivated, using the deactivation map.
        if (this.isDeactivationChanged(rule)) {
            activatedRevisions.remove(rule.getId());
            this.addEntry(LogEntry.Companion.ruleDeactivated(timestamp, rule));
        }

    }

    public final synchronized void logServerQuit() {
        this.addEntry(LogEntry.Companion.serverQuit());
    }

    public final synchronized void logServerStarted() {
        this.addEntry(LogEntry.Companion.serverStarted());
    }

    public final synchronized void logStartedAfterReboot() {
        this.addEntry(LogEntry.Companion.startedAfterReboot());
    }

    /**
     * Forgets every entry and the revisions logged so far, as when all data is wiped.
     */
    public final synchronized void clearAll() {
        // Listeners are not notified of the clear.
        entries.clear();
        activatedRevisions.clear();
        deactivatedRevisions.clear();
    }

    public final void removeListener(EventListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.remove(listener);
    }
}
