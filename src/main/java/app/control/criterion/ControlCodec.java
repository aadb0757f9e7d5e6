/*
 * Base for codecs of criteria tied to a control, giving subclasses shared reading and writing of
 * the "control" id and the optional "context" key.
 */
package app.control.criterion;

abstract public class ControlCodec<C extends ControlCriterion> extends CriterionSerializer<C>
{
    public ControlCodec( CriterionType criterionType )
    {
        super( criterionType );
    }

    public final String readContext( org.json.JSONObject obj )
    {
        // An absent key gives null rather than an exception.
        return obj.has( "context" ) ? obj.getString( "context" ) : null;
    }

    protected void writeControlAndContext( C data, org.json.JSONObject obj )
    {
        putControlId( obj, "control", data.getControlId() );
        obj.put( "context", data.getContext() );
    }
}
