/*
 * Singleton codec for SunAzimuthCriterion whose JSON layout depends on two flags. With checkRange
 * it stores "azimuthFrom" and "azimuthTo", otherwise a single "azimuth". "elevation" appears only
 * when checkElevation is set, and fields absent for a mode are filled with 0.0 when parsing.
 */
package app.control.criterion;

import javax.annotation.Nonnull;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SunAzimuthCodec extends CriterionSerializer<SunAzimuthCriterion> {

    @Nonnull
    public static final SunAzimuthCodec getInstance() {
        return INSTANCE;
    }

    public static final Companion Companion = new Companion(null);

    private static final SunAzimuthCodec INSTANCE = new SunAzimuthCodec();

    private SunAzimuthCodec() {
        super(CriterionType.SUN_AZIMUTH);
    }

    @Nonnull
    @Override
    protected SunAzimuthCriterion parseObject(@Nonnull final org.json.JSONObject obj) {
        final boolean checkRange = getBoolean(obj, "checkRange");
        // Example: checkRange false, azimuth 120 and checkElevation false parse to from 120, to
        // 0.0 and elevation 0.0.
        final double from = getDouble(obj, checkRange ? "azimuthFrom" : "azimuth");
        final double to = checkRange ? getDouble(obj, "azimuthTo") : 0.0;

        final boolean checkElevation = getBoolean(obj, "checkElevation");
        final double elevation = checkElevation ? getDouble(obj, "elevation") : 0.0;

        return new SunAzimuthCriterion(checkRange, from, to, checkElevation, elevation);
    }

    @Override
    protected void writeFields(@Nonnull final SunAzimuthCriterion data, @Nonnull final org.json.JSONObject obj) {

        final boolean checkRange = data.isCheckRange();
        putBoolean(obj, "checkRange", checkRange);
        if(checkRange) {
            putDouble(obj, "azimuthFrom", data.getAzimuthFrom());
            putDouble(obj, "azimuthTo", data.getAzimuthTo());
        } else {
            // The single azimuth is held as azimuthFrom, so it is written back under "azimuth" for
            // the parser's non-range branch.
            putDouble(obj, "azimuth", data.getAzimuthFrom());
        }

        final boolean checkElevation = data.isCheckElevation();
        putBoolean(obj, "checkElevation", checkElevation);
        // The values written are the criterion's normalized ones, so an azimuth parsed as -90 is
        // written back as 270.
        if(checkElevation)
            putDouble(obj, "elevation", data.getElevation());
    }

    public static final class Companion {
        private Companion() {
        }

        @Nonnull
        public final SunAzimuthCodec getInstance() {
            return SunAzimuthCodec.getInstance();
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }

}
