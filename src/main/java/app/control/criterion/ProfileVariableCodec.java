package app.control.criterion;

import app.rule.ConfigException;
import app.profile.variable.ProfileVariableReference;

/**
 * A {@link CriterionSerializer} for profile variable criteria.<br/><br/>The variable is stored under the key
 * {@code "variable"}, the operator under {@code "operator"} and the compared value under {@code "value"}; the
 * value's type follows the type of the variable.
 */
public final class ProfileVariableCodec extends CriterionSerializer<ProfileVariableCriterion> {
    public static final Companion Companion = new Companion();

    private static final ProfileVariableCodec INSTANCE = new ProfileVariableCodec();

    private ProfileVariableCodec() {
        super(CriterionType.PROFILE_VARIABLE);
    }

    /**
     * Single shared instance. It keeps no per-call state.
     */
    public static ProfileVariableCodec getInstance() {
        return INSTANCE;
    }

    @Override
    protected ProfileVariableCriterion parseObject(org.json.JSONObject obj) throws ConfigException, org.json.JSONException {
        // The variable must be read before the value, because the value's type is taken from it.
        ProfileVariableReference variable = getVariableReference(obj, "variable");
        ComparisonOperator operator = getEnum(obj, "operator", ComparisonOperator.class);

        // the value type depends on the variable type
        Object value = getVariableValue(obj, "value", variable.getType());

        // construct criterion
        return new ProfileVariableCriterion(variable, operator, value);
    }

    @Override
    protected void writeFields(ProfileVariableCriterion data, org.json.JSONObject obj) {
        ProfileVariableReference variable = data.getSubject();
        putVariableReference(obj, "variable", variable);
        putEnum(obj, "operator", data.getOperator());
        // Writes the value using the variable's type, the same type parseObject uses to read it
        // back.
        putVariableValue(obj, "value", variable.getType(), data.getValue());
    }

    /**
     * Companion object of {@link ProfileVariableCodec}.
     */
    public static final class Companion {
        private Companion() {
        }

        public ProfileVariableCodec getInstance() {
            return ProfileVariableCodec.getInstance();
        }
    }
}
