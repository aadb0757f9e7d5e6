/*
 * Maps switch-state criteria to and from JSON. Parsing resolves the "control" id against the three
 * switch config classes listed, reads the optional context through ControlCodec, and reads the
 * expected "value" flag. Writing reuses the base class to emit control and context, then adds
 * "value". parseObject declares ConfigException for failures while resolving the control.
 */
package app.control.criterion;

import app.rule.ConfigException;
import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;

public final class SwitchIsCodec extends ControlCodec<SwitchIsCriterion>
{
    public static final Companion companion = new Companion();

    private static final SwitchIsCodec INSTANCE = new SwitchIsCodec();

    private SwitchIsCodec()
    {
        super( CriterionType.SWITCH_IS );
    }

    @Override
    protected SwitchIsCriterion parseObject( org.json.JSONObject obj ) throws ConfigException
    {
        final String control = getControlIdOf( obj, "control", SwitchConfig.class, SliderSwitchConfig.class,
                SnapperSwitchConfig.class );
        // A missing context becomes null and is passed to the criterion unchanged.
        final String context = readContext( obj );
        final boolean value = getBoolean( obj, "value" );

        return new SwitchIsCriterion( control, context, value );
    }

    @Override
    protected void writeFields( SwitchIsCriterion data, org.json.JSONObject obj )
    {
        super.writeControlAndContext( data, obj );
        putBoolean( obj, "value", data.getExpected() );
    }

    public final static class Companion
    {
        private Companion() { }

        public SwitchIsCodec getInstance()
        {
            return SwitchIsCodec.getInstance();
        }
    }

    public static SwitchIsCodec getInstance()
    {
        return INSTANCE;
    }
}
