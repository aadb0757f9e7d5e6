/*
 * Finds which datapoints of a profile the given rules depend on. getAddressesForRules first checks
 * that the profile is the one RuleManager reports as active, then collects all of its addresses
 * and keeps each address that some rule matches. A rule matches only when it is a CriterionRule
 * whose criterion tree holds a control criterion. That control, looked up by id in the active
 * profile, must reference the address. Nested And and Or criteria are walked recursively, and any
 * other criterion type never matches.
 */
package com.dalrovia.droidcontrol.schedule.rules;

import app.profile.model.Datapoint;
import app.profile.model.LocalizedString;
import app.profile.model.Profile;
import app.control.util.AddressCollectors;
import app.rule.CriterionRule;
import app.rule.Rule;
import app.control.criterion.AndCriterion;
import app.control.criterion.ControlCriterion;
import app.control.criterion.Criterion;
import app.control.criterion.OrCriterion;

import com.dalrovia.droidcontrol.config.control.ControlConfig;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RulesScanner {
	
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final RulesScanner INSTANCE = new RulesScanner();
    private static final Logger LOG = LoggerFactory.getLogger("RulesScanner");

    private RulesScanner() { // prevent instantiation
    }


    private boolean isAddressInControl(Profile activeProfile, ControlConfig controlConfig, Datapoint address)
    {
        Set<Datapoint> allControlAddresses = new LinkedHashSet<Datapoint>();
        // Collects into the fresh set every address referenced by the control's expressions. This
        // runs again for every address tested, so the cost grows with the number of addresses
        // times the number of control criteria.
        AddressCollectors.ExpressionAddressCollector collector = new AddressCollectors.ExpressionAddressCollector(activeProfile, allControlAddresses);
        collector.collect(controlConfig);
        return allControlAddresses.contains(address);
    }

    private boolean matchesRuleCriterion(ControlCriterion controlCriterion, Datapoint address)
    {
        String controlId = controlCriterion.getControlId();

        RuleManager ruleManager = RuleManager.INSTANCE;
        ProfileKey activeProfileKey = ruleManager.getActiveProfile();
        // Throws NullPointerException if no profile is active when a control criterion is
        // evaluated. If the key has no profile, the result is just false.
        Objects.requireNonNull(activeProfileKey);
        Profile activeProfile = ruleManager.getProfile(activeProfileKey);
        if (activeProfile == null) {
            return false;
        }

        ControlConfig controlConfig = findControlConfig(activeProfile, controlId);
        return controlConfig != null && isAddressInControl(activeProfile, controlConfig, address);

    }

    private boolean anyCriterionMatches(List<? extends Criterion> criteria, Datapoint address)
    {
        // Stops at the first child that matches; an empty list yields false.
        for ( Criterion criterion : criteria)
        {
            if (INSTANCE.criterionMatches(criterion, address))
            {
                return true;
            }
        }
        return false;
    }

    private boolean criterionMatches(Criterion criterion, Datapoint address)
    {
        // Both And and Or return true when any child matches, so the result says whether the
        // address occurs anywhere in the tree, not whether the criterion holds.
        if (criterion instanceof AndCriterion)
        {
            return anyCriterionMatches(((AndCriterion) criterion).getCriteria(), address);
        }

        if (criterion instanceof OrCriterion)
        {
            return anyCriterionMatches(((OrCriterion) criterion).getCriteria(), address);
        }

        if (criterion instanceof ControlCriterion)
        {
            return matchesRuleCriterion((ControlCriterion) criterion, address);
        }

        return false;
    }

    private Set<Datapoint> filterAddresses(Set<? extends Datapoint> allAddresses, final Collection<? extends Rule> rules)
    {
        // The filter is lazy: the predicate runs for each address only when toSet drains the
        // sequence.
        Sequence<Datapoint> addressSequence = CollectionsKt.asSequence(allAddresses);
        Sequence<Datapoint> filteredAddresses = SequencesKt.filter(
                addressSequence,
                new Function1<Datapoint, Boolean>() {
                    @Override
                    public Boolean invoke(Datapoint it) {
                        return containsAddress(it, rules);
                    }
                });
        return SequencesKt.toSet(filteredAddresses);
    }

    private ControlConfig findControlConfig(Profile activeProfile, String controlId)
    {
        Iterable<ControlConfig> controls = activeProfile.getControls();
        for ( ControlConfig controlConfig : controls)
        {
            // Objects.equals allows a null id on either side; the first control with a matching id
            // wins.
            if (Objects.equals(controlConfig.getId(), controlId))
            {
                return controlConfig;
            }
        }
        return null;
    }

    // Returns the incoming addresses of the given profile that the rules depend on; empty if the profile is not active
    public Set<Datapoint> getAddressesForRules(Profile incomingProfile, final Collection<? extends Rule> rules)
    {
        ProfileKey activeProfileKey = RuleManager.INSTANCE.getActiveProfile();

        // Compares only profile ids, not revisions, so any revision of the active profile passes.
        boolean profileIsActive = activeProfileKey != null && incomingProfile != null && Objects.equals(activeProfileKey.getProfileId(), incomingProfile.getId());
        if (!profileIsActive)
        {
            LocalizedString label = incomingProfile == null ? null : incomingProfile.getLabel();
            // A null profile or label is logged as "Profile null is not active".
            LOG.warn("Profile " + (label == null ? null : label.getDefaultValue()) + " is not active");
            return SetsKt.emptySet();
        }

        HashSet<Datapoint> allAddresses = new HashSet<Datapoint>();
        AddressCollectors.collectAllAddresses(incomingProfile, allAddresses);
        return filterAddresses(allAddresses, rules);
    }// getAddressesForRules()

    private boolean containsAddress(Datapoint address, Collection<? extends Rule> rules)
    {
        // When the caller passes no rules, the active profile's rules from RuleManager are used
        // instead; with no active profile the address is rejected.
        if (rules == null || rules.isEmpty())
        {
			RuleManager ruleManager = RuleManager.INSTANCE;
            ProfileKey activeProfile = ruleManager.getActiveProfile();
            rules = (activeProfile == null) ? null : ruleManager.getRules(activeProfile);

        }// if

        if (rules != null && !rules.isEmpty())
        {
            for (Rule r : rules)
            {
                if (INSTANCE.ruleMatches(r, address))
                {
                    return true;
                }
            }// for
        }// if

        return false;
    }// containsAddress()

    private boolean ruleMatches(Rule rule, Datapoint address)
    {
        if (rule instanceof CriterionRule)
        {
            Criterion criterion = ((CriterionRule) rule).getCriterion();
            return criterionMatches(criterion, address);
        }

        return false;
    }
}
