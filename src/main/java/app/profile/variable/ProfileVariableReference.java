/*
 * Identifies a variable by its non-empty id together with its expected type, without scope or
 * name, and converts that pair to and from JSON. Two references are equal only when both id and
 * type match, while hashing uses the id alone.
 */
package app.profile.variable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reference to a variable and its type.
 *
 */
public final class ProfileVariableReference {

    public static final Companion Companion = new Companion();

    @NonNull
    private final String id;

    @NonNull
    private final VariableType type;

    public ProfileVariableReference(@NonNull String id, @NonNull VariableType type) {
        this.id = id;
        this.type = type;
        // Rejects an empty id with IllegalArgumentException, and a null id fails earlier at
        // length() with NullPointerException.
        if (id.length() <= 0)
            throw new IllegalArgumentException("Failed requirement.");
    }

    @NonNull
    public final String getId() {
        return id;
    }

    @NonNull
    public final VariableType getType() {
        return type;
    }

    @NonNull
    public final JSONObject toJson() {
        try {
            final JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("type", type.name());
            return obj;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal. Another reference of this class is equal only when the ids
        // match and the types are the same object. A mismatch reaches the empty branch and, like
        // null or any other class, falls through to false.
        if (obj != this) {
            if (obj instanceof ProfileVariableReference) {
                if (!id.equals(((ProfileVariableReference) obj).id) ||
                        !(type == ((ProfileVariableReference) obj).type)) {

                } else {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "ProfileVariableReference{" +
                "id='" + id + '\'' +
                ", type=" + type +
                '}';
    }

    public static final class Companion {

        private Companion() {
            super();
        }

        @NonNull
        public static ProfileVariableReference fromJson(@NonNull JSONObject obj) throws JSONException {
            final String id = obj.getString("id");
            // An unrecognized type name becomes a JSONException, while an empty id passes this
            // point and fails in the constructor with IllegalArgumentException.
            final VariableType type = VariableType.Companion.fromName(obj.getString("type"));
            if (type == null)
                throw new JSONException("No such type: " + obj.getString("type"));
            return new ProfileVariableReference(id, type);
        }

    }

}
