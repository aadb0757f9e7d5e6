package app.control.criterion;

abstract public class ControlCodec<C extends ControlCriterion> extends CriterionSerializer<C>
{
    public ControlCodec( CriterionType criterionType )
    {
        super( criterionType );
    }

    /**
     * A null result is kept as the criterion's context.
     */
    public final String readContext( l.b.d obj )
    {
        return obj.j( "context" ) ? obj.i( "context" ) : null;
    }

    /**
     * The context is written as it is, null included.
     */
    protected void writeControlAndContext( C data, l.b.d obj )
    {
        putControlId( obj, "control", data.getControlId() );
        obj.B( "context", data.getContext() );
    }
}
