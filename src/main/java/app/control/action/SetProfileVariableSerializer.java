/*
 * Singleton serializer for SetProfileVariableAction that stores the variable reference under
 * "variable" and its value under "value". The value is encoded and decoded according to the
 * referenced variable's type.
 */
package app.control.action;

import app.profile.variable.ProfileVariableReference;
import org.json.JSONException;
import org.json.JSONObject;

public final class SetProfileVariableSerializer extends ActionSerializer<SetProfileVariableAction> {
    public static final Companion Companion = new Companion();
    private static final SetProfileVariableSerializer INSTANCE = new SetProfileVariableSerializer();

    public static final class Companion {
        private Companion() {
        }

        public final SetProfileVariableSerializer getInstance() {
            return SetProfileVariableSerializer.getInstance();
        }
    }

    private SetProfileVariableSerializer() {
        super(ActionType.SET_PROFILE_VARIABLE);
    }

    public static final SetProfileVariableSerializer getInstance() {
        return INSTANCE;
    }

    @Override
    protected SetProfileVariableAction parseObject(JSONObject obj) throws JSONException {
        // The reference is read first because its type decides how the "value" entry is decoded;
        // the constructor then re-checks a non-null decoded value against that type.
        ProfileVariableReference variableReference = getVariableReference(obj, "variable");
        return new SetProfileVariableAction(variableReference, getVariableValue(obj, "value", variableReference.getType()));
    }

    @Override
    protected void writeFields(SetProfileVariableAction data, JSONObject obj) {
        ProfileVariableReference variableReference = data.getProfileVariableReference();
        // Mirrors parseObject: the reference goes out first, and its type drives how the value is
        // written.
        putVariableReference(obj, "variable", variableReference);
        putVariableValue(obj, "value", variableReference.getType(), data.getValue());
    }
}
