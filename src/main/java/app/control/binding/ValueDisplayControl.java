/*
 * Builds the control state for a value display. Companion.create binds the config's value
 * expression to VAR_VALUE in a VariableBinding and passes it, with the realm and config, to
 * ControlState.
 */
package app.control.binding;

import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class ValueDisplayControl extends ControlState<ValueDisplayConfig> {
   public static final Factory Companion = new Factory(null);

   private ValueDisplayControl(Realm realm, ValueDisplayConfig config, VariableBinding binding) {
      super(realm, config, binding);
   }

   // Accessor constructor used by the factory.
   public ValueDisplayControl(Realm realm, ValueDisplayConfig config, VariableBinding binding, DefaultConstructorMarker marker) {
      this(realm, config, binding);
   }

   public static final class Factory {
      private Factory() {
      }

      /**
       * Throws if realm, config or the config's value expression is null.
       */
      public final ValueDisplayControl create(Realm realm, ValueDisplayConfig config) {
         Intrinsics.checkNotNullParameter(realm, "realm");
         Intrinsics.checkNotNullParameter(config, "config");
         Object companion = ValueDisplayControl.Companion;
         VariableExpr valueVariable = ValueDisplayConfig.VAR_VALUE;
         Intrinsics.checkNotNullExpressionValue(valueVariable, "ValueDisplayConfig.VAR_VALUE");
         // Only the value expression is read from the config, so the binding gets a sequence from
         // ActionList.create() rather than one taken from the config.
         ActionList emptySequence = ActionList.create();
         Intrinsics.checkNotNullExpressionValue(emptySequence, "EventSequence.empty()");
         Expr valueExpression = config.getValueExpression();
         Intrinsics.checkNotNullExpressionValue(valueExpression, "config.valueExpression");
         // Unlike the switch and slider controls, this uses a VariableBinding rather than a
         // Boolean or Double value adapter.
         VariableBinding binding = new VariableBinding(valueVariable, emptySequence, valueExpression);
         return new ValueDisplayControl(realm, config, binding, null);
      }

      // Accessor constructor for the companion instance.
      public Factory(DefaultConstructorMarker marker) {
         this();
      }
   }
}
