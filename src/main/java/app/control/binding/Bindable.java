package app.control.binding;

import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Result;
import calc.expr.VariableExpr;
import calc.expr.VariableResolver;

import java.util.Set;

/**
 * Something that exposes variables to expressions, read by evaluate and written by assign, while
 * bound to a Realm.
 */
public interface Bindable {
   Set<VariableExpr> getVariables();

   void assign(VariableExpr variable, Object value);

   void bind(Realm realm, VariableResolver resolver);

   Result<?> evaluate(VariableExpr variable);

   void release(Realm realm);

   void restoreMemento(String memento);
}
