package app.control.criterion;

import com.dalrovia.util.IconIds;
import com.dalrovia.util.StringIds;

/**
 * Every kind of criterion paired with its codec. Each codec passes its own constant to its super
 * constructor, so both sides must stay paired when a kind is added.
 */
public enum CriterionType
{
    /**
     * AND and OR pass 0 for both the name and icon ids, unlike the other kinds.
     */
    AND( 0, 0 )
            {
                @Override
                public AndCodec createCodec()
                {
                    return AndCodec.companion.getInstance();
                }
            },
    OR( 0, 0 )
            {
                @Override
                public OrCodec createCodec()
                {
                    return OrCodec.companion.getInstance();
                }
            },
    TIME( StringIds.criterion_time, IconIds.criterion_time )
            {
                @Override
                public TimeCodec createCodec()
                {
                    return TimeCodec.companion.getInstance();
                }
            },
    TIME_RANGE( StringIds.criterion_time_range, IconIds.criterion_time_range )
            {
                @Override
                public TimeRangeCodec createCodec()
                {
                    return TimeRangeCodec.companion.getInstance();
                }
            },
    DAY_OF_WEEK( StringIds.criterion_day_of_week, IconIds.criterion_day_of_week )
            {
                @Override
                public DayOfWeekCodec createCodec()
                {
                    return DayOfWeekCodec.companion.getInstance();
                }
            },
    DATE_RANGE( StringIds.criterion_date_range, IconIds.criterion_date_range )
            {
                @Override
                public DateRangeCodec createCodec()
                {
                    return DateRangeCodec.companion.getInstance();
                }
            },
    CALENDAR( StringIds.criterion_calendar, IconIds.criterion_calendar )
            {
                @Override
                public CalendarCodec createCodec()
                {
                    return CalendarCodec.companion.getInstance();
                }
            },
    SWITCH_IS( StringIds.criterion_switch_is, IconIds.criterion_switch_is )
            {
                @Override
                public SwitchIsCodec createCodec()
                {
                    return SwitchIsCodec.companion.getInstance();
                }
            },
    SLIDER_VALUE( StringIds.criterion_slider_value, IconIds.criterion_slider_value )
            {
                @Override
                public SliderValueCodec createCodec()
                {
                    return SliderValueCodec.companion.getInstance();
                }
            },
    VALUE_DISPLAY_VALUE( StringIds.criterion_value_display_value, IconIds.criterion_value_display_value )
            {
                @Override
                public ValueDisplayCodec createCodec()
                {
                    return ValueDisplayCodec.companion.getInstance();
                }
            },
    PROFILE_VARIABLE( StringIds.criterion_profile_variable, IconIds.criterion_profile_variable )
            {
                @Override
                public ProfileVariableCodec createCodec()
                {
                    return ProfileVariableCodec.companion.getInstance();
                }
            },
    TIME_ELAPSED( StringIds.criterion_time_elapsed, IconIds.criterion_time_elapsed )
            {
                @Override
                public TimeElapsedCodec createCodec()
                {
                    return TimeElapsedCodec.companion.getInstance();
                }
            },
    SUNRISE_SUNSET( StringIds.criterion_sunrise_sunset, IconIds.criterion_sunrise_sunset )
            {
                @Override
                public SunriseSunsetCodec createCodec()
                {
                    return SunriseSunsetCodec.companion.getInstance();
                }
            },
    SUN_AZIMUTH( StringIds.criterion_sun_azimuth, IconIds.criterion_sun_azimuth )
            {
                @Override
                public SunAzimuthCodec createCodec()
                {
                    return SunAzimuthCodec.companion.getInstance();
                }
            },
    SUN_ELEVATION( StringIds.criterion_sun_elevation, IconIds.criterion_sun_elevation )
            {
                @Override
                public SunElevationCodec createCodec()
                {
                    return SunElevationCodec.companion.getInstance();
                }
            },
    ;

    /**
     * Every override returns the codec's shared singleton, so repeated calls yield the same
     * instance. Codecs are looked up only here, never while the constants are built, so enum
     * initialisation does not load codec classes whose constructors read these constants.
     */
    public abstract CriterionSerializer<? extends Criterion> createCodec();

    CriterionType( int nameId, int iconId )
    {
    }
}
