/*
 * Base criterion carrying a control id and an optional context string, both set once at
 * construction. The copy constructor takes them, together with the criterion type, from another
 * instance.
 */
package app.control.criterion;

abstract public class ControlCriterion extends Criterion
{
    private final String controlId;
    private final String context;

    public ControlCriterion( CriterionType criterionType, String controlId, String context )
    {
        super( criterionType );
        this.controlId = controlId;
        this.context = context;
    }

    public final String getContext()
    {
        return context;
    }

    public final String getControlId()
    {
        return controlId;
    }

    public ControlCriterion( ControlCriterion other )
    {
        super( other );
        this.controlId = other.controlId;
        this.context = other.context;
    }
}
