/*
 * Builds the control state for a snapper switch. Companion.create binds the config's switch
 * sequence and switch expression to VAR_SWITCH_VALUE in one BooleanValueAdapter, then passes it
 * with the realm and config to ControlState. The constructor also keeps the realm in its own
 * field, besides handing it to the superclass.
 */
package app.control.binding;

import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SnapperSwitchControl extends ControlState<SnapperSwitchConfig> {
   public static final Factory Companion = new Factory(null);
   private final Realm realm2;

   private SnapperSwitchControl(Realm realm, SnapperSwitchConfig config, BooleanValueAdapter switchAdapter) {
      super(realm, config, switchAdapter);
      this.realm2 = realm;
   }

   // Accessor constructor used by the factory.
   public SnapperSwitchControl(Realm realm, SnapperSwitchConfig config, BooleanValueAdapter switchAdapter, DefaultConstructorMarker marker) {
      this(realm, config, switchAdapter);
   }

   public static final class Factory {
      private Factory() {
      }

      /**
       * Null checks run in the order realm, config, switch sequence, switch expression, so the
       * first missing value is the one named in the thrown exception.
       */
      public final SnapperSwitchControl create(Realm realm, SnapperSwitchConfig config) {
         Intrinsics.checkNotNullParameter(realm, "realm");
         Intrinsics.checkNotNullParameter(config, "config");
         Object companion = SnapperSwitchControl.Companion;
         VariableExpr switchVariable = SnapperSwitchConfig.VAR_SWITCH_VALUE;
         Intrinsics.checkNotNullExpressionValue(switchVariable, "SnapperSwitchConfig.VAR_SWITCH_VALUE");
         ActionList switchSequence = config.getSwitchSequence();
         Intrinsics.checkNotNullExpressionValue(switchSequence, "config.switchSequence");
         Expr switchExpression = config.getSwitchExpression();
         Intrinsics.checkNotNullExpressionValue(switchExpression, "config.switchExpression");
         // A new adapter is built on every call, so two controls made from one config do not share
         // an adapter.
         BooleanValueAdapter switchAdapter = new BooleanValueAdapter(switchVariable, switchSequence, switchExpression);
         return new SnapperSwitchControl(realm, config, switchAdapter, null);
      }

      // Accessor constructor for the companion instance.
      public Factory(DefaultConstructorMarker marker) {
         this();
      }
   }
}
