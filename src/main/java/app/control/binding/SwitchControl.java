/*
 * Builds the control state for a plain on/off switch. Companion.create binds the config's switch
 * sequence and switch expression to the SwitchConfig VAR_SWITCH_VALUE variable in one
 * BooleanValueAdapter, then hands it, with the realm and config, to ControlState.
 */
package app.control.binding;

import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class SwitchControl extends ControlState<SwitchConfig> {
   public static final Factory Companion = new Factory(null);

   /**
    * Private, so construction goes through the marker constructor, which Companion.create calls
    * after building the adapter from the same config it passes along.
    */
   private SwitchControl(Realm realm, SwitchConfig config, BooleanValueAdapter switchAdapter) {
      super(realm, config, switchAdapter);
   }

   // Accessor constructor used by the factory.
   public SwitchControl(Realm realm, SwitchConfig config, BooleanValueAdapter switchAdapter, DefaultConstructorMarker marker) {
      this(realm, config, switchAdapter);
   }

   public static final class Factory {
      private Factory() {
      }

      /**
       * Throws before building anything if realm, config, or the config's switch sequence or
       * expression is null.
       */
      public final SwitchControl create(Realm realm, SwitchConfig config) {
         Intrinsics.checkNotNullParameter(realm, "realm");
         Intrinsics.checkNotNullParameter(config, "config");
         Object companion = SwitchControl.Companion;
         VariableExpr switchVariable = SwitchConfig.VAR_SWITCH_VALUE;
         Intrinsics.checkNotNullExpressionValue(switchVariable, "SwitchConfig.VAR_SWITCH_VALUE");
         ActionList switchSequence = config.getSwitchSequence();
         Intrinsics.checkNotNullExpressionValue(switchSequence, "config.switchSequence");
         Expr switchExpression = config.getSwitchExpression();
         Intrinsics.checkNotNullExpressionValue(switchExpression, "config.switchExpression");
         BooleanValueAdapter switchAdapter = new BooleanValueAdapter(switchVariable, switchSequence, switchExpression);
         return new SwitchControl(realm, config, switchAdapter, null);
      }

      // Accessor constructor for the companion instance.
      public Factory(DefaultConstructorMarker marker) {
         this();
      }
   }
}
