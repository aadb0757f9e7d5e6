/*
 * Immutable definition of a variable made of a non-empty id, a scope, a name and a type, with
 * conversion to and from JSON. Equality and hashing rest on the id, while the natural ordering
 * ignores the id and sorts by scope and then name. Companion.fromJson reads the keys that toJson
 * writes, so a variable survives a round trip.
 */
package app.profile.variable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definition of a variable that can be associated with profiles.
 */
public final class ProfileVariable implements Comparable<ProfileVariable> {

    public static final Companion Companion = new Companion();

    private final String id;

    @NonNull
    private final String scope;

    @NonNull
    private final String name;

    @NonNull
    private final VariableType type;

    @Override
    public String toString() {
        return "ProfileVariable{" +
                "id='" + id + '\'' +
                ", scope='" + scope + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * Sorts by scope, then by name ignoring case so that "b" and "B" sit together ahead of "c",
     * then by exact name so that case-only ties still get an order, then by type. The id is not
     * consulted, so two variables compare as 0 whenever their scope, name and type all match.
     */
    @Override
    public int compareTo(@NonNull ProfileVariable other) {
        int cmp = scope.compareTo(other.scope);
        if (cmp != 0)
            return cmp;
        cmp = name.compareToIgnoreCase(other.name);
        if (cmp != 0)
            return cmp;
        cmp = name.compareTo(other.name);
        if (cmp != 0)
            return cmp;
        return type.compareTo(other.type);
    }

    public String getId() {
        return id;
    }

    /**
     * Compares all four fields, while hashCode uses only the id; this stays consistent because
     * equal variables always share an id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof ProfileVariable))
            return false;
        return id.equals(((ProfileVariable) obj).id) &&
                scope.equals(((ProfileVariable) obj).scope) &&
                name.equals(((ProfileVariable) obj).name) &&
                (type == ((ProfileVariable) obj).type);
    }

    @NonNull
    public String getName() {
        return name;
    }

    public ProfileVariable(String id, @NonNull String scope, @NonNull String name, @NonNull VariableType type) {
        this.id = id;
        this.scope = scope;
        this.name = name;
        this.type = type;
        // Fields are assigned before the check. An empty id throws IllegalArgumentException, and a
        // null id fails at length() with NullPointerException.
        if (id.length() <= 0)
            throw new IllegalArgumentException("Failed requirement.");
    }

    @NonNull
    public String getScope() {
        return scope;
    }

    @NonNull
    public VariableType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @NonNull
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            // An empty scope is left out of the JSON, and fromJson reads a missing scope back as
            // the empty string through optString.
            if (scope.length() > 0)
                obj.put("scope", scope);
            obj.put("name", name);
            obj.put("type", type.name());
            return obj;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public static final class Companion {

        private Companion() {
            super();
        }

        @NonNull
        public static ProfileVariable fromJson(@NonNull JSONObject obj) throws JSONException {
            final String id = obj.getString("id");
            final String scope = obj.optString("scope");
            final String name = obj.getString("name");
            // fromName returns null for an unknown type name, which is reported as a JSONException
            // that names the bad value.
            final VariableType type = VariableType.Companion.fromName(obj.getString("type"));
            if (type == null)
                throw new JSONException("No such type: " + obj.getString("type"));
            return new ProfileVariable(id, scope, name, type);
        }

    }

}
