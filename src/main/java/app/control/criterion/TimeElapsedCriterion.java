/*
 * Checks whether at least a set duration has passed since a timestamp held in a profile variable.
 * readElapsed fetches that variable from the rule context and requires a Long. matches compares
 * that value with the context's current time, and elapsedMillis reports the instant at which the
 * duration is reached.
 */
package app.control.criterion;

import app.profile.variable.ProfileVariableReference;
import app.profile.variable.VariableType;
import app.rule.RuleContext;
import app.rule.RuleException;

public final class TimeElapsedCriterion extends ValueCriterion implements ElapsedSource
{
    private final long durationMillis;

    public TimeElapsedCriterion( ProfileVariableReference profileVariableReference, long durationMillis )
    {
        super( CriterionType.TIME_ELAPSED, profileVariableReference );
        // The negated test lets only non-negative durations pass.
        if ( !( durationMillis >= 0 ) )
            throw new IllegalArgumentException( "Failed requirement." );
        if ( !( profileVariableReference.getType() == VariableType.TIMESTAMP ) )
            throw new IllegalArgumentException( "Failed requirement." );
        this.durationMillis = durationMillis;
    }

    private long readElapsed( RuleContext ctx ) throws RuleException
    {
        final long elapsed;
        final Object timestampObject = ctx.getValue( getSubject() );
        if ( timestampObject == null )
            throw new RuleException( "Value is null: " + getSubject() );
        // Only Long is accepted; an Integer or any other type throws RuleException, even if its
        // value would fit.
        if ( !( timestampObject instanceof Long ) )
            throw new RuleException( "Invalid value for " + getSubject() + ": " + timestampObject );
        elapsed = ( (Long) timestampObject ).longValue();
        return elapsed;
    }

    @Override
    public long elapsedMillis( RuleContext ctx ) throws RuleException
    {
        final long elapsed = readElapsed( ctx );
        // A negative stored value yields -1. Otherwise, for example, stored 1,000 and duration 500
        // give 1,500, the instant the criterion starts to match.
        return elapsed < 0 ? -1 : elapsed + durationMillis;
    }

    @Override
    public boolean matches( RuleContext ctx ) throws RuleException
    {
        final long elapsed = readElapsed( ctx );
        // Negative stored values never match. Example: now 1,600, stored 1,000 and duration 500
        // give 600 >= 500, so the result is true.
        if ( elapsed < 0 ) return false;
        return ctx.getCalendar().getTimeInMillis() - elapsed >= durationMillis;
    }

    @Override
    public TimeElapsedCriterion copy()
    {
        return new TimeElapsedCriterion( this );
    }

    public long getDurationMillis()
    {
        return durationMillis;
    }

    @Override
    public String toString()
    {
        return "TimeElapsed{" +
                "profileVariableReference=" + getSubject() +
                ", millis=" + durationMillis + '}';
    }

    private TimeElapsedCriterion( TimeElapsedCriterion other )
    {
        super( other );
        this.durationMillis = other.durationMillis;
    }
}
