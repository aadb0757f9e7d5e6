/*
 * Walks a rule's criterion tree and keeps the smallest value reported by an ElapsedSource
 * criterion that lies strictly above the threshold, along with the rule it came from. Callers
 * create one instance per threshold and pass criteria to checkCriterion. They then read
 * hasNextTimestamp, getMinTimestamp and getNextRule.
 */
package com.dalrovia.droidcontrol.schedule.service;

import app.rule.Rule;
import app.rule.RuleContext;
import app.rule.RuleException;
import app.control.criterion.AndCriterion;
import app.control.criterion.Criterion;
import app.control.criterion.ElapsedSource;
import app.control.criterion.OrCriterion;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the state regarding the next timestamp a criterion should be reevaluated.
 */
public final class MinimumFutureTimestamp
{

    private static final Logger LOG = LoggerFactory.getLogger("MinimumFutureTimestamp");
    private final long threshold;
    /**
     * The rule that supplied minTimestamp; null until a value is accepted.
     */
    private Rule nextRule;
    private long minTimestamp;

    public MinimumFutureTimestamp(long threshold)
    {
        this.threshold = threshold;
        this.minTimestamp = -1; // denotes an invalid timestamp
    }

    private void considerTimestamp(long timestampValue, Rule rule)
    {
        // Example with threshold 1000: 900 is skipped, 1500 becomes the minimum, then 1200
        // replaces it. A value equal to the threshold is skipped too.
        if (timestampValue <= threshold)
        {
            // this value is not an improvement
        }
        else if (minTimestamp < 0 || timestampValue < minTimestamp)
        {
            // this timestamp is better
            minTimestamp = timestampValue;
            nextRule = rule;
        }
    }

    private void checkCriteria(RuleContext context, Rule rule, List<? extends Criterion> criteria)
    {
        for ( Criterion c : criteria)
        {
            checkCriterion(context, rule, c);
        }
    }

    public Rule getNextRule()
    {
        return nextRule;
    }

    public long getMinTimestamp()
    {
        return minTimestamp;
    }

    public boolean hasNextTimestamp()
    {
        return minTimestamp != -1;
    }

    public void checkCriterion(RuleContext context, Rule rule, Criterion criterion)
    {
        if (criterion instanceof ElapsedSource)
        {
            try
            {
                long value = ((ElapsedSource) criterion).elapsedMillis(context);
                considerTimestamp(value, rule);
            }
            catch (RuleException e)
            {
                // A failing criterion is logged and skipped, and the current minimum stays as it
                // was.
                LOG.warn("Could not determine next timestamp for criterion " + criterion + " of rule " + rule);
            }
        }
        else if (criterion instanceof AndCriterion)
        {
            // And and Or children are visited the same way; any other criterion type adds nothing.
            checkCriteria(context, rule, ((AndCriterion) criterion).getCriteria());
        }
        else if (criterion instanceof OrCriterion)
        {
            checkCriteria(context, rule, ((OrCriterion) criterion).getCriteria());
        }
    }
}
