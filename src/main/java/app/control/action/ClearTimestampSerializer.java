/*
 * Singleton serializer for ClearTimestampAction that reads and writes only the variable reference,
 * under the "variable" key. Parsing goes back through the action constructor, so a non-timestamp
 * reference in JSON fails with IllegalArgumentException.
 */
package app.control.action;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClearTimestampSerializer extends ActionSerializer<ClearTimestampAction> {
    public static final Companion Companion = new Companion();
    /**
     * Created eagerly when the class loads; the Companion and the static getInstance both return
     * this one instance.
     */
    private static final ClearTimestampSerializer INSTANCE = new ClearTimestampSerializer();

    public static final class Companion {
        private Companion() {
        }

        public final ClearTimestampSerializer getInstance() {
            return ClearTimestampSerializer.getInstance();
        }
    }

    private ClearTimestampSerializer() {
        super(ActionType.CLEAR_TIMESTAMP);
    }

    public static final ClearTimestampSerializer getInstance() {
        return INSTANCE;
    }

    @Override
    protected ClearTimestampAction parseObject(JSONObject obj) throws JSONException {
        return new ClearTimestampAction(getVariableReference(obj, "variable"));
    }

    @Override
    protected void writeFields(ClearTimestampAction data, JSONObject obj) {
        putVariableReference(obj, "variable", data.getProfileVariableReference());
    }
}
