package app.control.binding;

import app.profile.model.ActionList;

import calc.expr.EvalException;
import calc.expr.Expr;
import calc.expr.Result;
import calc.expr.VariableExpr;

import com.dalrovia.droidcontrol.proto.Realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Objects;

public final class DoubleValueAdapter extends ValueAdapter<Double> {

    private static final Logger LOG;
    private final VariableExpr variable;
    private final Expr expression;
    /**
     * Public and static, so the same parsing and coercion serve every instance.
     */
    public static final DoubleValueAdapter.Converter converter;

    public DoubleValueAdapter(VariableExpr variable, ActionList eventSequence, Expr expression) {
        super(variable, eventSequence, 0.0D);
        this.variable = variable;
        this.expression = expression;
    }

    @Override
    public void setVariableValue(VariableExpr variable, Object value) {
        if (!Objects.equals(this.variable, variable)) {
            throw new IllegalArgumentException("Failed requirement.");
        } else {
            this.setValue(converter.toDouble(value));
        }
    }

    @Override
    public Result<Double> getResult(VariableExpr variable) {
        if (!Objects.equals(this.variable, variable)) {
            throw new IllegalArgumentException("Failed requirement.");
        } else {
            return new Result<>(this.getValue(), this.isValid());
        }
    }

    @Override
    protected Result<Double> readFromRealm(Realm realm) throws EvalException {
        return realm.getDoubleVariable(this.expression);
    }

    @Override
    protected Double parseMemento(String memento) {
        return converter.parse(memento);
    }

    static {
        converter = new Converter();
        LOG = LoggerFactory.getLogger("DoubleValueAdapter");
    }

    public static final class Converter {
        private Converter() {
        }

        // Mementos store the raw double bits as a hexadecimal long.
        public final double parse(String memento) {
            // parseUnsignedLong accepts all sixteen hex digits, including values above
            // Long.MAX_VALUE such as the bits of negative doubles: "3ff0000000000000" gives 1.0
            // and "bff0000000000000" gives -1.0. Text that is not hex throws
            // NumberFormatException.
            return Double.longBitsToDouble(Long.parseUnsignedLong(memento, 16));
        }

        public final double toDouble(Object value) {
            double result;
            // Booleans map to 1.0 or 0.0, and any Number widens to double. Any other type is
            // logged at debug level and becomes 0, unlike BooleanValueAdapter, which throws.
            if(value instanceof Boolean) result = ((boolean)value ? 1.0 : 0.0);
            else if(value instanceof Number) result = ((Number)value).doubleValue();
            else {
                LOG.debug("DoubleValueAdapter contained value " + value +
                        " of class " + value.getClass());
                result = 0;
            }
            return result;
        }
    }
}
