/*
 * Base for adapters that bind variables to one value of type V and track whether that value is
 * valid. A value is valid only when it came from a constant realm read and has not changed since.
 * setValue and restoreMemento clear that state on any change, and release reads the value back
 * from the realm.
 */
package app.control.binding;

import app.profile.model.ActionList;

import calc.expr.EvalException;
import calc.expr.Result;
import calc.expr.VariableExpr;
import calc.expr.VariableResolver;

import com.dalrovia.droidcontrol.proto.Realm;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public abstract class ValueAdapter<V> implements Bindable {

    private final Set<VariableExpr> variables;
    private final ActionList eventSequence;
    private V value;
    private boolean hasValue;
    private boolean complete;

    public ValueAdapter(Set<? extends VariableExpr> variables, ActionList eventSequence, V initialValue) {
        super();
        // Unchecked cast; the set is kept by reference, not copied.
        this.variables = (Set<VariableExpr>) variables;
        this.eventSequence = eventSequence;
        this.value = initialValue;
    }

    public ValueAdapter(VariableExpr variable, ActionList eventSequence, V initialValue) {
        this(Collections.singleton(variable), eventSequence, initialValue);
    }

    protected abstract V parseMemento(String memento);

    protected abstract Result<V> readFromRealm(Realm realm) throws EvalException;

    private final void reset() {
        this.hasValue = false;
        this.complete = false;
    }

    private final void applyResult(Result<V> result) {
        this.setValue(result.value);
        this.hasValue = true;
        // complete follows the read's constant flag, so a non-constant read leaves the value set
        // but not valid.
        this.complete = result.constant;
    }

    @Override
    public void execute(Realm realm, VariableResolver variableValueResolver) {
        // The adapter's own value is not touched here; it changes only through setValue, release
        // or restoreMemento.
        realm.executeAction(this.eventSequence, variableValueResolver);
    }

    @Override
    public Set<VariableExpr> getVariables() {
        return this.variables;
    }

    @Override
    public void release(Realm realm) {
        try {
            applyResult(readFromRealm(realm));
        } catch (EvalException e) {
            // A failed read keeps the old value but marks it absent and incomplete, so isValid
            // turns false.
            this.reset();
        }
    }

    @Override
    public void restoreMemento(String memento) {
        this.setValue(this.parseMemento(memento));
    }

    public final boolean isValid() {
        return this.hasValue && this.complete;
    }

    public final V getValue() {
        return this.value;
    }

    public final void setValue(V value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else if (!this.isValid() || !Objects.equals(this.value, value)) {
            this.value = value;
            this.hasValue = true;
            this.complete = false;
        }
    }

}
