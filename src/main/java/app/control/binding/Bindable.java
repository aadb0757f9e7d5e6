package app.control.binding;

import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Result;
import calc.expr.VariableExpr;
import calc.expr.VariableResolver;

import java.util.Set;

/**
 * Something that exposes variables to expressions, read by getResult and written by
 * setVariableValue, while bound to a Realm.
 */
public interface Bindable {
   Set<VariableExpr> getVariables();

   void setVariableValue(VariableExpr variable, Object value);

   void execute(Realm realm, VariableResolver resolver);

   Result<?> getResult(VariableExpr variable);

   void release(Realm realm);

   void restoreMemento(String memento);
}
