/*
 * Root of all rule criteria. Each instance carries its CriterionType, answers matches against a
 * RuleContext, and supplies a copy of itself. JSON handling is delegated both ways to
 * CriterionSerializer's companion, so toJson and Companion.parse are thin entry points and the
 * per-type format lives in the codecs.
 */
package app.control.criterion;

import app.rule.ConfigException;
import app.rule.ControlMap;
import app.rule.RuleContext;
import app.rule.RuleException;

abstract public class Criterion
{
    public static final Companion Companion = new Companion();

    private final CriterionType criterionType;

    public Criterion( CriterionType criterionType )
    {
        this.criterionType = criterionType;
    }

    public final CriterionType getCriterionType() { return criterionType; }

    /**
     * May throw RuleException when a value read from the context is missing or has the wrong type,
     * as TimeElapsedCriterion does.
     */
    public abstract boolean matches( RuleContext context ) throws RuleException;

    abstract public Criterion copy();

    public Criterion( Criterion other )
    {
        this.criterionType = other.criterionType;
    }

    public final org.json.JSONObject toJson()
    {
        return CriterionSerializer.Companion.serialize( this );
    }

    public final static class Companion
    {
        private Companion() { }

        public Criterion parse( org.json.JSONObject obj, ControlMap controls ) throws ConfigException
        {
            return CriterionSerializer.Companion.deserialize( obj, controls );
        }
    }
}
