package app.control.binding;

import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import j.a0.d.g_2;
import j.a0.d.k_2;

/**
 * Control with a single boolean adapter bound to the switch variable.
 */
public class SwitchControl extends ControlState<SwitchConfig> {
   public static final Factory Companion = new Factory(null);

   private SwitchControl(Realm realm, SwitchConfig config, BooleanValueAdapter switchAdapter) {
      super(realm, config, switchAdapter);
   }

   // Accessor constructor used by the factory.
   public SwitchControl(Realm realm, SwitchConfig config, BooleanValueAdapter switchAdapter, g_2 marker) {
      this(realm, config, switchAdapter);
   }

   public static final class Factory {
      private Factory() {
      }

      public final SwitchControl create(Realm realm, SwitchConfig config) {
         k_2.e(realm, "realm");
         k_2.e(config, "config");
         Object companion = SwitchControl.Companion;
         VariableExpr switchVariable = SwitchConfig.VAR_SWITCH_VALUE;
         k_2.d(switchVariable, "SwitchConfig.VAR_SWITCH_VALUE");
         ActionList switchSequence = config.getSwitchSequence();
         k_2.d(switchSequence, "config.switchSequence");
         Expr switchExpression = config.getSwitchExpression();
         k_2.d(switchExpression, "config.switchExpression");
         // The adapter takes its sequence and expression straight from the config.
         BooleanValueAdapter switchAdapter = new BooleanValueAdapter(switchVariable, switchSequence, switchExpression);
         // The trailing null only selects the public constructor.
         return new SwitchControl(realm, config, switchAdapter, null);
      }

      // Accessor constructor for the companion instance.
      public Factory(g_2 marker) {
         this();
      }
   }
}
