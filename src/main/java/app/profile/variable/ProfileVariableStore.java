/*
 * Keeps an in-memory registry of variable definitions keyed by id, a parallel map of their current
 * values, and listeners that hear of value changes, removals and renames. defineVariable adds a
 * definition together with its first value. setValue, renameVariable and removeVariable then
 * change it and notify listeners in the order they were added. Within a scope, names are unique
 * ignoring case, so the sorted views never hold two variables that compare as equal. The shared
 * noOp instance ignores every definition, removal, rename and value write.
 */
package app.profile.variable;

import androidx.annotation.NonNull;

import com.dalrovia.util.EqualityUtil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A store of {@link ProfileVariable}s.
 *
 */
public class ProfileVariableStore {

    public static final Companion Companion = new Companion();
    public static final ProfileVariableStore noOp = Companion.getNoOp();

    /**
     * Holds definitions by id in insertion order, with a key for each successful defineVariable
     * until removeVariable drops it.
     */
    private final Map<String, ProfileVariable> variables = new LinkedHashMap<>();

    /**
     * Shares its keys with the definitions map, and defineVariable always adds a key, even for a
     * null value, so setValue accepts every defined id.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    private final Set<Listener> listeners = new LinkedHashSet<>();

    // Stores the value and notifies listeners if it changed.
    private void putValue(@NonNull String profileVariableId, Object value) {
        // Map.put returns the previous value, or null when none was stored. Listeners run only
        // when EqualityUtil.objectsEqual reports a difference and the id has a definition, so
        // defineVariable must store the definition before calling here.
        final Object oldValue = values.put(profileVariableId, value);
        if (!EqualityUtil.objectsEqual(oldValue, value)) {
            final ProfileVariable profileVariable = variables.get(profileVariableId);
            if (profileVariable != null) {
                for (Listener listener : listeners)
                    listener.onValueChanged(profileVariable, oldValue, value);
            }
        }
    }

    public final void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    /**
     * Whether a variable other than the one with the given id has this scope and, ignoring case,
     * this name.
     */
    public final boolean containsVariableIgnoreCase(@NonNull String scope, @NonNull String name, String excludedId) {
        // A null excludedId never equals a stored id, so no variable is skipped. renameVariable
        // passes the variable's own id, so a case-only rename does not clash with itself.
        for (ProfileVariable variable : variables.values()) {
            if (!variable.getId().equals(excludedId) && variable.getScope().equals(scope) &&
                    variable.getName().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    public final boolean containsVariable(@NonNull String profileVariableId) {
        return variables.containsKey(profileVariableId);
    }

    public void defineVariable(@NonNull ProfileVariable profileVariable, Object value) {
        // Both checks run before anything is stored, so a rejected definition leaves the maps and
        // listeners untouched.
        if (containsVariable(profileVariable.getId()))
            throw new IllegalArgumentException("ID already defined: " + profileVariable.getId());
        if (containsVariableIgnoreCase(profileVariable.getScope(), profileVariable.getName(), null))
            throw new IllegalArgumentException("Name already defined: " + profileVariable.getName());
        variables.put(profileVariable.getId(), profileVariable);
        // The id is new, so the previous value is null. Defining with 5, for example, reports null
        // to 5, provided objectsEqual treats the two as different.
        putValue(profileVariable.getId(), value);
    }

    public void removeVariable(@NonNull ProfileVariable profileVariable) {
        if (!variables.containsKey(profileVariable.getId()))
            throw new IllegalArgumentException("Unknown: " + profileVariable);
        // Drops the definition and its value together, and listeners then get onVariableRemoved
        // but no value change.
        variables.remove(profileVariable.getId());
        values.remove(profileVariable.getId());
        for (Listener listener : listeners)
            listener.onVariableRemoved(profileVariable);
    }

    public final Set<String> getScopes() {
        // The TreeSet sorts scopes and drops repeats, so variables in scopes "b", "a" and "b" give
        // [a, b].
        final TreeSet<String> scopes = new TreeSet<>();
        for (ProfileVariable variable : variables.values())
            scopes.add(variable.getScope());
        return scopes;
    }

    public Object getValue(@NonNull String profileVariableId) {
        return values.get(profileVariableId);
    }

    public final ProfileVariable getVariable(@NonNull String profileVariableId) {
        return variables.get(profileVariableId);
    }

    public final ProfileVariable findVariableIgnoreCase(@NonNull String scope, @NonNull String name) {
        for (ProfileVariable variable : variables.values()) {
            if (variable.getScope().equals(scope) && variable.getName().equalsIgnoreCase(name))
                return variable;
        }
        return null;
    }

    public final TreeSet<ProfileVariable> getVariables() {
        // Builds a fresh sorted copy, so callers can change it without affecting the store.
        return new TreeSet<>(variables.values());
    }

    public final TreeSet<ProfileVariable> getVariablesInScope(@NonNull String scope) {
        final TreeSet<ProfileVariable> result = new TreeSet<>();
        for (ProfileVariable variable : variables.values()) {
            if (variable.getScope().equals(scope))
                result.add(variable);
        }
        return result;
    }

    public final ProfileVariable findVariable(@NonNull String profileVariableId) {
        return variables.get(profileVariableId);
    }

    public final void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    public void renameVariable(@NonNull String profileVariableId, @NonNull String name) {
        final ProfileVariable oldVariable = variables.get(profileVariableId);
        if (oldVariable == null)
            throw new IllegalArgumentException();
        // An identical name returns without notifying anyone. A case-only change such as "count"
        // to "Count" goes on, because the clash check excludes this id.
        if (oldVariable.getName().equals(name))
            return;
        if (containsVariableIgnoreCase(oldVariable.getScope(), name, profileVariableId))
            throw new IllegalArgumentException("Name already defined: " + name);
        // ProfileVariable is immutable, so the rename stores a new object under the same id with
        // the same scope and type, and the stored value is left alone.
        final ProfileVariable newVariable = new ProfileVariable(profileVariableId, oldVariable.getScope(), name, oldVariable.getType());
        variables.put(profileVariableId, newVariable);
        for (Listener listener : listeners)
            listener.onVariableRenamed(oldVariable, newVariable, values.get(profileVariableId));
    }

    public void setValue(@NonNull String profileVariableId, @NonNull Object value) {
        // Accepts only ids that defineVariable gave a value, and an unknown id throws
        // IllegalArgumentException.
        if (!values.containsKey(profileVariableId))
            throw new IllegalArgumentException("Failed requirement.");
        putValue(profileVariableId, value);
    }

    public final int getVariableCount() {
        return variables.size();
    }

    public interface Listener {

        void onValueChanged(ProfileVariable profileVariable, Object oldValue, Object newValue);

        void onVariableRemoved(ProfileVariable profileVariable);

        void onVariableRenamed(ProfileVariable oldVariable, ProfileVariable newVariable, Object value);

    }

    public static final class Companion {

        /**
         * Gives the mutators empty bodies and makes getValue return null. Its inherited final
         * queries therefore read maps that stay empty, and listeners added to it are never called.
         */
        private static final ProfileVariableStore noOp = new ProfileVariableStore() {

            @Override
            public void defineVariable(@NonNull ProfileVariable profileVariable, Object value) {}

            @Override
            public void removeVariable(@NonNull ProfileVariable profileVariable) {}

            @Override
            public Object getValue(@NonNull String profileVariableId) {
                return null;
            }

            @Override
            public void renameVariable(@NonNull String profileVariableId, @NonNull String name) {}

            @Override
            public void setValue(@NonNull String profileVariableId, @NonNull Object value) {}

        };

        private Companion() {
            super();
        }

        public final ProfileVariableStore getNoOp() {
            return noOp;
        }

    }

}
