/*
 * Lets a criterion report a millisecond value computed from the rule context; TimeElapsedCriterion
 * implements it.
 */
package app.control.criterion;

import app.rule.RuleContext;
import app.rule.RuleException;

public interface ElapsedSource
{
    long elapsedMillis( RuleContext ctx ) throws RuleException;
}
