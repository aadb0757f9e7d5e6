package app.control.binding;

import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import j.a0.d.g_2;
import j.a0.d.k_2;
import j.u.d0;

/**
 * Control for an RGB config. It always has the color adapter and has a switch adapter only when
 * the config says so.
 */
public final class RgbSwitchControl extends ControlState<RgbConfig> {
   public static final Factory Companion = new Factory(null);

   static {
      d0.d(new VariableExpr[]{RgbConfig.VAR_RED_VALUE, RgbConfig.VAR_GREEN_VALUE, RgbConfig.VAR_BLUE_VALUE});
   }

   private RgbSwitchControl(Realm realm, RgbConfig config, RgbControl rgbAdapter) {
      super(realm, config, rgbAdapter);
   }

   /**
    * The switch adapter is passed before the color adapter; the factory keeps this order.
    */
   private RgbSwitchControl(Realm realm, RgbConfig config, BooleanValueAdapter switchAdapter, RgbControl rgbAdapter) {
      super(realm, config, switchAdapter, rgbAdapter);
   }

   // Accessor constructor used by the factory.
   public RgbSwitchControl(Realm realm, RgbConfig config, RgbControl rgbAdapter, g_2 marker) {
      this(realm, config, rgbAdapter);
   }

   // Accessor constructor used by the factory.
   public RgbSwitchControl(Realm realm, RgbConfig config, BooleanValueAdapter switchAdapter, RgbControl rgbAdapter, g_2 marker) {
      this(realm, config, switchAdapter, rgbAdapter);
   }

    public static final class Factory {
      private Factory() {
      }

      public final RgbSwitchControl create(Realm realm, RgbConfig config) {
         k_2.e(realm, "realm");
         k_2.e(config, "config");
         ActionList rgbSequence = config.getRgbSequence();
         k_2.d(rgbSequence, "config.rgbSequence");
         Expr redExpression = config.getRedExpression();
         k_2.d(redExpression, "config.redExpression");
         Expr greenExpression = config.getGreenExpression();
         k_2.d(greenExpression, "config.greenExpression");
         Expr blueExpression = config.getBlueExpression();
         k_2.d(blueExpression, "config.blueExpression");
         // The color adapter is built whatever hasSwitch() returns; only the switch adapter
         // depends on it.
         RgbControl rgbAdapter = new RgbControl(rgbSequence, redExpression, greenExpression, blueExpression);
         RgbSwitchControl control;
         // Without a switch, neither the switch sequence nor the switch expression is read from
         // the config.
         if(config.hasSwitch()) {
            VariableExpr switchVariable = RgbConfig.VAR_SWITCH_VALUE;
            k_2.d(switchVariable, "RgbConfig.VAR_SWITCH_VALUE");
            ActionList switchSequence = config.getSwitchSequence();
            k_2.d(switchSequence, "config.switchSequence");
            Expr switchExpression = config.getSwitchExpression();
            k_2.d(switchExpression, "config.switchExpression");
            BooleanValueAdapter switchAdapter = new BooleanValueAdapter(switchVariable, switchSequence, switchExpression);
            // The trailing null only selects the public constructor; it carries no value.
            control = new RgbSwitchControl(realm, config, switchAdapter, rgbAdapter, null);
         } else {
            control = new RgbSwitchControl(realm, config, rgbAdapter, null);
         }
         return control;
      }

      // Accessor constructor for the companion instance.
      public Factory(g_2 marker) {
         this();
      }
   }
}
