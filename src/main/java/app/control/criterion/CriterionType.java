/*
 * Lists every criterion kind and ties each one to its JSON codec. Every constant overrides
 * createCodec with a narrowed return type and hands back that codec's shared instance. Callers can
 * therefore get the codec for a type without knowing the concrete class, and repeated calls return
 * the same object rather than a new one. The two int arguments come from fields of R, except for
 * AND and OR, which pass 0 for both. The constructor stores neither value, so they do not affect
 * behavior.
 */
package app.control.criterion;

import com.dalrovia.aycontrol.scheduler.R;


public enum CriterionType
{
    AND( 0, 0 )
            {
                @Override
                public AndCodec createCodec()
                {
                    return AndCodec.Companion.getInstance();
                }
            },
    OR( 0, 0 )
            {
                @Override
                public OrCodec createCodec()
                {
                    return OrCodec.Companion.getInstance();
                }
            },
    /**
     * TIME, CALENDAR, SWITCH_IS, TIME_ELAPSED, SUNRISE_SUNSET and SUN_ELEVATION reach their codec
     * through a lowercase companion field, and the rest through Companion. Each reference must
     * match the field name its codec class declares, or the enum will not compile.
     */
    TIME( R.string.criterion_time, R.drawable.criterion_time )
            {
                @Override
                public TimeCodec createCodec()
                {
                    return TimeCodec.companion.getInstance();
                }
            },
    TIME_RANGE( R.string.criterion_time_range, R.drawable.criterion_time_range )
            {
                @Override
                public TimeRangeCodec createCodec()
                {
                    return TimeRangeCodec.Companion.getInstance();
                }
            },
    DAY_OF_WEEK( R.string.criterion_day_of_week, R.drawable.criterion_day_of_week )
            {
                @Override
                public DayOfWeekCodec createCodec()
                {
                    return DayOfWeekCodec.Companion.getInstance();
                }
            },
    DATE_RANGE( R.string.criterion_date_range, R.drawable.criterion_date_range )
            {
                @Override
                public DateRangeCodec createCodec()
                {
                    return DateRangeCodec.Companion.getInstance();
                }
            },
    CALENDAR( R.string.criterion_calendar, R.drawable.criterion_calendar )
            {
                @Override
                public CalendarCodec createCodec()
                {
                    return CalendarCodec.companion.getInstance();
                }
            },
    SWITCH_IS( R.string.criterion_switch_is, R.drawable.criterion_switch_is )
            {
                @Override
                public SwitchIsCodec createCodec()
                {
                    return SwitchIsCodec.companion.getInstance();
                }
            },
    SLIDER_VALUE( R.string.criterion_slider_value, R.drawable.criterion_slider_value )
            {
                @Override
                public SliderValueCodec createCodec()
                {
                    return SliderValueCodec.Companion.getInstance();
                }
            },
    /**
     * The codec class for this constant is ValueDisplayCodec, without the trailing Value in the
     * constant's name.
     */
    VALUE_DISPLAY_VALUE( R.string.criterion_value_display_value, R.drawable.criterion_value_display_value )
            {
                @Override
                public ValueDisplayCodec createCodec()
                {
                    return ValueDisplayCodec.Companion.getInstance();
                }
            },
    PROFILE_VARIABLE( R.string.criterion_profile_variable, R.drawable.criterion_profile_variable )
            {
                @Override
                public ProfileVariableCodec createCodec()
                {
                    return ProfileVariableCodec.Companion.getInstance();
                }
            },
    TIME_ELAPSED( R.string.criterion_time_elapsed, R.drawable.criterion_time_elapsed )
            {
                @Override
                public TimeElapsedCodec createCodec()
                {
                    return TimeElapsedCodec.companion.getInstance();
                }
            },
    SUNRISE_SUNSET( R.string.criterion_sunrise_sunset, R.drawable.criterion_sunrise_sunset )
            {
                @Override
                public SunriseSunsetCodec createCodec()
                {
                    return SunriseSunsetCodec.companion.getInstance();
                }
            },
    SUN_AZIMUTH( R.string.criterion_sun_azimuth, R.drawable.criterion_sun_azimuth )
            {
                @Override
                public SunAzimuthCodec createCodec()
                {
                    return SunAzimuthCodec.Companion.getInstance();
                }
            },
    SUN_ELEVATION( R.string.criterion_sun_elevation, R.drawable.criterion_sun_elevation )
            {
                @Override
                public SunElevationCodec createCodec()
                {
                    return SunElevationCodec.companion.getInstance();
                }
            },
    /**
     * The lone semicolon ends the constant list so that the abstract method and the constructor
     * can follow.
     */
    ;

    /**
     * Being abstract, this forces every constant to supply its own codec, and a new constant
     * without an override does not compile. The wildcard lets each override narrow the return type
     * to its concrete codec.
     */
    public abstract CriterionSerializer<? extends Criterion> createCodec();

    /**
     * Both arguments are accepted and then dropped. No field keeps them, so nothing on the enum
     * can read them back.
     */
    CriterionType( int nameId, int iconId )
    {
    }
}
