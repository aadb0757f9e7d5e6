/*
 * Tracks an active or inactive flag for each known rule, in insertion order, with the Rule object
 * itself as the key. updateRules reconciles this map with a new rule set: it first drops rules
 * missing from the RuleManager's active profile, then re-inserts each incoming rule. A rule keeps
 * its earlier flag only when a rule with the same id and revision was already present; otherwise
 * it starts inactive. isActive and setActive only work for rules already in the map and log an
 * error for any other rule.
 */
package com.dalrovia.droidcontrol.schedule.service;

import com.dalrovia.droidcontrol.schedule.events.ProfileFilePrefs;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;

import app.rule.Rule;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages state/activation of each rule.
 */
public final class ActiveRuleSet implements Iterable<Rule> {

    private static final Logger log = LoggerFactory.getLogger("RuleStates");
    private final Map<Rule, Boolean> activeByRule = new LinkedHashMap<>();

    /**
     * Builds an id-to-rule index of the current keys, sized at least 16. If two keys share an id,
     * the later one in iteration order wins.
     */
    private final Map<String, Rule> rulesById() {
        Iterable ruleKeys = activeByRule.keySet();
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(ruleKeys, 10)), 16);
        Map destination = new LinkedHashMap(capacity);
        for (Object element : ruleKeys) {
            Rule it = (Rule) element;
            destination.put(it.getId(), it);
        }
        return destination;
    }

    /**
     * Removing through the key-set iterator also removes the map entry.
     */
    private final void removeDeletedRules() {
        Iterator<Rule> iterator = iterator();
        while (iterator.hasNext()) {
            Rule rule = iterator.next();
            if (!isRuleValid(rule)) {
                log.debug("Removing deleted rule: " + rule);
                iterator.remove();
            }
        }
    }

    /**
     * Removes only the first entry whose id matches.
     */
    private final void removeRuleById(String ruleId) {
        Iterator<Map.Entry<Rule, Boolean>> entries = activeByRule.entrySet().iterator();
        while (true) {
            if (!entries.hasNext()) {
                break;
            }
            Map.Entry<Rule, Boolean> entry = entries.next();
            if (Intrinsics.areEqual(entry.getKey().getId(), ruleId)) {
                entries.remove();
                break;
            }
        }
    }

    /**
     * With no active profile, every rule counts as invalid, so removeDeletedRules empties the map.
     */
    private final boolean isRuleValid(Rule rule) {
        RuleManager ruleManager = RuleManager.INSTANCE;
        ProfileKey profile = ruleManager.getActiveProfile();
        return profile != null && ruleManager.getRules(profile).contains(rule);
    }

    public final boolean isActive(Rule rule) {
        Intrinsics.checkNotNullParameter(rule, "rule");
        Boolean boolValue = activeByRule.get(rule);
        if (boolValue != null) {
            return ((Boolean) boolValue).booleanValue();
        }
        // An unknown rule is reported as inactive.
        log.error("isActive: No key found for rule " + rule);
        return false;
    }

    public final void clear() {
        activeByRule.clear();
    }

    @Override
    public Iterator<Rule> iterator() {
        return activeByRule.keySet().iterator();
    }

    public final void setActive(Rule rule, boolean active) {
        Intrinsics.checkNotNullParameter(rule, "rule");
        // setActive never adds rules; only updateRules inserts keys.
        if (!activeByRule.containsKey(rule)) {
            log.error("setActive: No key found for rule " + rule);
        } else {
            activeByRule.put(rule, active);
        }
    }

    public final void updateRules(Set<? extends Rule> rules) {
        Intrinsics.checkNotNullParameter(rules, "rules");
        log.debug("Updating rules");
        removeDeletedRules();
        // One timestamp is shared by every log call made in this update.
        long timestamp = System.currentTimeMillis();
        // Both snapshots are taken before the loop because the loop removes and re-puts entries in
        // activeByRule.
        Map<String, Rule> rulesById = rulesById();
        Map previousActivation = MapsKt.toMutableMap(activeByRule);
        for (Rule it : rules) {
            if (!it.isEnabled()) {
                ProfileFilePrefs.INSTANCE.logRuleDeactivated(timestamp, it);
            }
            // Removing by id first makes the new Rule object the key and moves it to the end of
            // the insertion order, even when it equals the old key.
            removeRuleById(it.getId());
            Rule rule = rulesById.get(it.getId());
            // Example: an old rule with id "a", revision 3, active true. An incoming "a" at
            // revision 3 stays true, and at revision 4 it resets to false.
            if (rule == null || rule.getRevision() != it.getRevision()) {
                log.trace("Initializing as inactive: '" + it.getName() + "'");
                activeByRule.put(it, Boolean.FALSE);
            } else {
                // The lookup uses the old Rule object, because the snapshot is keyed by the old
                // objects.
                Boolean bool = (Boolean) previousActivation.get(rule);
                boolean isActive = bool != null ? ((Boolean) bool).booleanValue() : false;
                log.trace("Preserving activation: '" + it.getName() + "' == " + isActive);
                activeByRule.put(it, Boolean.valueOf(isActive));
            }
            // Every incoming rule, enabled or not, is passed here.
            ProfileFilePrefs.INSTANCE.logRuleActivated(timestamp, it);
        }
    }
}
