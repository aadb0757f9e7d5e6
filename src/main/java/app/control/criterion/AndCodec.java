/*
 * Singleton codec for AndCriterion. The nested criteria are read from and written to a JSON list
 * under "criteria", and each element is handled by the criterion serializer's list helpers.
 */
package app.control.criterion;

import app.rule.ConfigException;
import javax.annotation.Nonnull;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AndCodec extends CriterionSerializer<AndCriterion> {

    @Nonnull
    public static final AndCodec getInstance() {
        return INSTANCE;
    }

    public static final Companion Companion = new Companion(null);

    private static final AndCodec INSTANCE = new AndCodec();

    private AndCodec() {
        super(CriterionType.AND);
    }

    @Nonnull
    @Override
    protected AndCriterion parseObject(@Nonnull final org.json.JSONObject obj) throws ConfigException {
        // The whole child list is deserialized before the AndCriterion is built, so a
        // ConfigException from any child aborts parsing of this criterion.
        return new AndCriterion(deserializeList(obj, "criteria"));
    }

    @Override
    protected void writeFields(@Nonnull final AndCriterion data, @Nonnull final org.json.JSONObject obj) {
        serializeList(obj, "criteria", data.getCriteria());
    }

    public static final class Companion {
        private Companion() {
        }

        @Nonnull
        public final AndCodec getInstance() {
            return AndCodec.getInstance();
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }

}
