/*
 * Singleton serializer for SaveTimestampAction that reads and writes only the variable reference,
 * under "variable". The action constructor then rejects a reference that is not of TIMESTAMP type
 * with IllegalArgumentException.
 */
package app.control.action;

import org.json.JSONException;
import org.json.JSONObject;

public final class SaveTimestampSerializer extends ActionSerializer<SaveTimestampAction> {
    public static final Companion Companion = new Companion();
    /**
     * Created once when the class loads and returned both by the static getInstance and through
     * the Companion, which is how ActionType.SAVE_TIMESTAMP reaches it.
     */
    private static final SaveTimestampSerializer INSTANCE = new SaveTimestampSerializer();

    public static final class Companion {
        private Companion() {
        }

        public final SaveTimestampSerializer getInstance() {
            return SaveTimestampSerializer.getInstance();
        }
    }

    private SaveTimestampSerializer() {
        super(ActionType.SAVE_TIMESTAMP);
    }

    public static final SaveTimestampSerializer getInstance() {
        return INSTANCE;
    }

    @Override
    protected SaveTimestampAction parseObject(JSONObject obj) throws JSONException {
        return new SaveTimestampAction(getVariableReference(obj, "variable"));
    }

    @Override
    protected void writeFields(SaveTimestampAction data, JSONObject obj) {
        putVariableReference(obj, "variable", data.getProfileVariableReference());
    }
}
