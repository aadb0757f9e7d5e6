/*
 * Singleton codec that maps a WaitAction to and from a JSON object holding only its delay in
 * milliseconds, under the integer key "delay".
 */
package app.control.action;

import javax.annotation.Nonnull;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class WaitCodec extends ActionSerializer<WaitAction> {

    @Nonnull
    public static final WaitCodec getInstance() {
        return INSTANCE;
    }

    /**
     * Companion wrapper that hands out the same singleton as the static getter.
     */
    public static final Companion Companion = new Companion(null);

    private static final WaitCodec INSTANCE = new WaitCodec();

    private WaitCodec() {
        super(ActionType.WAIT);
    }

    @Nonnull
    @Override
    protected WaitAction parseObject(@Nonnull final org.json.JSONObject obj) {
        return new WaitAction(getInt(obj, "delay"));
    }

    @Override
    protected void writeFields(@Nonnull final WaitAction data, @Nonnull final org.json.JSONObject obj) {
        // Same key parseObject reads, so the delay round-trips unchanged.
        putInt(obj, "delay", data.getDelayMillis());
    }

    public static final class Companion {
        private Companion() {
        }

        @Nonnull
        public final WaitCodec getInstance() {
            return WaitCodec.getInstance();
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }

}
