/*
 * Binds one variable to a true/false value: values set through the variable are coerced to
 * boolean, reads from the realm evaluate a fixed expression, and mementos are parsed as boolean
 * text. Validity and change tracking come from ValueAdapter.
 */
package app.control.binding;

import app.profile.model.ActionList;

import calc.expr.EvalException;
import calc.expr.Expr;
import calc.expr.Result;
import calc.expr.VariableExpr;

import com.dalrovia.droidcontrol.proto.Realm;

import java.util.Objects;

public final class BooleanValueAdapter extends ValueAdapter<Boolean> {
    private final VariableExpr variable;
    private final Expr expression;


    public BooleanValueAdapter(VariableExpr variable, ActionList eventSequence, Expr expression) {
        super(variable, eventSequence, false);
        this.variable = variable;
        this.expression = expression;
    }

    /**
     * Coerces a raw value: a Boolean is kept, and a Number is true when non-zero (0.5 gives true,
     * 0 gives false, NaN gives true since NaN != 0). Anything else, null included, throws
     * IllegalArgumentException.
     */
    private final boolean toBoolean(Object value) {
        boolean booleanValue;
        if (value instanceof Boolean) {
            booleanValue = ((Boolean)value).booleanValue();
        } else {
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException();
            }

            booleanValue = ((Number)value).doubleValue() != (double)0.0F;
        }

        return booleanValue;
    }

    @Override
    public void setVariableValue(VariableExpr variable, Object value) {
        // Only the one variable passed to the constructor is accepted; any other throws.
        if (!Objects.equals(this.variable, variable)) {
            throw new IllegalArgumentException("Failed requirement.");
        } else {
            this.setValue(this.toBoolean(value));
        }
    }

    @Override
    public Result<Boolean> getResult(VariableExpr variable) {
        if (!Objects.equals(this.variable, variable)) {
            throw new IllegalArgumentException();
        } else {
            return new Result<>(this.getValue(), this.isValid());
        }
    }

    @Override
    protected Result<Boolean> readFromRealm(Realm realm) throws EvalException {
        return realm.getBooleanVariable(this.expression);
    }

    @Override
    protected Boolean parseMemento(String memento) {
        return Boolean.parseBoolean(memento);
    }
}
