package app.control.binding;

import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import j.a0.d.g_2;
import j.a0.d.k_2;

/**
 * Display control with one variable binding and no actions from the config.
 */
public class ValueDisplayControl extends ControlState<ValueDisplayConfig> {
   public static final Factory Companion = new Factory(null);

   private ValueDisplayControl(Realm realm, ValueDisplayConfig config, VariableBinding binding) {
      super(realm, config, binding);
   }

   // Accessor constructor used by the factory.
   public ValueDisplayControl(Realm realm, ValueDisplayConfig config, VariableBinding binding, g_2 marker) {
      this(realm, config, binding);
   }

   public static final class Factory {
      private Factory() {
      }

      public final ValueDisplayControl create(Realm realm, ValueDisplayConfig config) {
         k_2.e(realm, "realm");
         k_2.e(config, "config");
         Object companion = ValueDisplayControl.Companion;
         VariableExpr valueVariable = ValueDisplayConfig.VAR_VALUE;
         k_2.d(valueVariable, "ValueDisplayConfig.VAR_VALUE");
         // The binding gets an empty action list; the config supplies only a value expression.
         ActionList emptySequence = ActionList.create();
         k_2.d(emptySequence, "EventSequence.empty()");
         Expr valueExpression = config.getValueExpression();
         k_2.d(valueExpression, "config.valueExpression");
         // The value expression is bound to the single display variable.
         VariableBinding binding = new VariableBinding(valueVariable, emptySequence, valueExpression);
         // The trailing null only selects the public constructor.
         return new ValueDisplayControl(realm, config, binding, null);
      }

      // Accessor constructor for the companion instance.
      public Factory(g_2 marker) {
         this();
      }
   }
}
