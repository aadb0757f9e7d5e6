/*
 * Pairs a ProfileVariable with a value that the variable's type accepts, and converts the pair to
 * and from JSON. The type both validates the value at construction and converts it to and from the
 * string stored under the value key, so fromJson reverses toJson.
 */
package app.profile.variable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link ProfileVariable} and the value for it.
 *
 */
public final class ProfileVariableAndValue {

    public static final Companion Companion = new Companion();

    @NonNull
    private final ProfileVariable profileVariable;

    private final Object value;

    public ProfileVariableAndValue(@NonNull ProfileVariable profileVariable, Object value) {
        this.profileVariable = profileVariable;
        this.value = value;
        // The variable's own type judges the value, so a value that isInvalidValue rejects throws
        // IllegalArgumentException.
        if (profileVariable.getType().isInvalidValue(value))
            throw new IllegalArgumentException("Failed requirement.");
    }

    @NonNull
    public final ProfileVariable getProfileVariable() {
        return profileVariable;
    }

    public final Object getValue() {
        return value;
    }

    @NonNull
    public final JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("variable", profileVariable.toJson());
            // The value is stored as the string from the type's formatValue, which fromJson turns
            // back with the same type's parseValue.
            obj.put("value", profileVariable.getType().formatValue(value));
            return obj;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    @Override
    public String toString() {
        return "ProfileVariableAndValue{" +
                "profileVariable=" + profileVariable +
                ", value=" + value +
                '}';
    }

    public static final class Companion {

        private Companion() {
            super();
        }

        @NonNull
        public static ProfileVariableAndValue fromJson(@NonNull JSONObject obj) {
            // Any JSONException, including the one raised here for an unparsable value, leaves
            // through sneakyThrow unwrapped even though the method declares no checked exception.
            // The throw in front of the call tells the compiler that control does not continue.
            try {
                final ProfileVariable profileVariable = ProfileVariable.Companion.fromJson(obj.getJSONObject("variable"));
                final Object value = profileVariable.getType().parseValue(obj.getString("value"));
                // parseValue giving null means the string did not parse for this type, and this is
                // reported as a missing value.
                if (value == null)
                    throw new JSONException("Missing value: " + obj);
                return new ProfileVariableAndValue(profileVariable, value);
            } catch (JSONException e) { throw sneakyThrow(e); }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

}
