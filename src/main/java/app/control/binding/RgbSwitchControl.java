/*
 * Assembles the control state for an RGB control from an RgbConfig, with an optional on/off
 * switch. Companion.create reads the colour sequence and the three channel expressions from the
 * config and wraps them in an RgbControl. Only when config.hasSwitch() is true does it also build
 * a BooleanValueAdapter on VAR_SWITCH_VALUE from the switch sequence and expression. It then picks
 * the constructor that passes either the colour adapter alone, or the switch adapter followed by
 * the colour adapter, to ControlState.
 */
package app.control.binding;

import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;

public final class RgbSwitchControl extends ControlState<RgbConfig> {
   /**
    * The Factory instance through which create is called, as
    * RgbSwitchControl.Companion.create(realm, config).
    */
   public static final Factory Companion = new Factory(null);

   static {
      SetsKt.setOf(new VariableExpr[]{RgbConfig.VAR_RED_VALUE, RgbConfig.VAR_GREEN_VALUE, RgbConfig.VAR_BLUE_VALUE});
   }

   private RgbSwitchControl(Realm realm, RgbConfig config, RgbControl rgbAdapter) {
      super(realm, config, rgbAdapter);
   }

   /**
    * Adapters reach ControlState in the order switch, then colour.
    */
   private RgbSwitchControl(Realm realm, RgbConfig config, BooleanValueAdapter switchAdapter, RgbControl rgbAdapter) {
      super(realm, config, switchAdapter, rgbAdapter);
   }

   // Accessor constructor used by the factory.
   public RgbSwitchControl(Realm realm, RgbConfig config, RgbControl rgbAdapter, DefaultConstructorMarker marker) {
      this(realm, config, rgbAdapter);
   }

   // Accessor constructor used by the factory.
   public RgbSwitchControl(Realm realm, RgbConfig config, BooleanValueAdapter switchAdapter, RgbControl rgbAdapter, DefaultConstructorMarker marker) {
      this(realm, config, switchAdapter, rgbAdapter);
   }

    public static final class Factory {
      private Factory() {
      }

      /**
       * Every config value read here passes a Kotlin null check, so a config missing any of them
       * throws before any control is built. The switch fields are read only when hasSwitch() is
       * true, so they are not checked otherwise.
       */
      public final RgbSwitchControl create(Realm realm, RgbConfig config) {
         Intrinsics.checkNotNullParameter(realm, "realm");
         Intrinsics.checkNotNullParameter(config, "config");
         ActionList rgbSequence = config.getRgbSequence();
         Intrinsics.checkNotNullExpressionValue(rgbSequence, "config.rgbSequence");
         Expr redExpression = config.getRedExpression();
         Intrinsics.checkNotNullExpressionValue(redExpression, "config.redExpression");
         Expr greenExpression = config.getGreenExpression();
         Intrinsics.checkNotNullExpressionValue(greenExpression, "config.greenExpression");
         Expr blueExpression = config.getBlueExpression();
         Intrinsics.checkNotNullExpressionValue(blueExpression, "config.blueExpression");
         RgbControl rgbAdapter = new RgbControl(rgbSequence, redExpression, greenExpression, blueExpression);
         RgbSwitchControl control;
         if(config.hasSwitch()) {
            VariableExpr switchVariable = RgbConfig.VAR_SWITCH_VALUE;
            Intrinsics.checkNotNullExpressionValue(switchVariable, "RgbConfig.VAR_SWITCH_VALUE");
            ActionList switchSequence = config.getSwitchSequence();
            Intrinsics.checkNotNullExpressionValue(switchSequence, "config.switchSequence");
            Expr switchExpression = config.getSwitchExpression();
            Intrinsics.checkNotNullExpressionValue(switchExpression, "config.switchExpression");
            BooleanValueAdapter switchAdapter = new BooleanValueAdapter(switchVariable, switchSequence, switchExpression);
            control = new RgbSwitchControl(realm, config, switchAdapter, rgbAdapter, null);
         } else {
            control = new RgbSwitchControl(realm, config, rgbAdapter, null);
         }
         return control;
      }

      // Accessor constructor for the companion instance.
      public Factory(DefaultConstructorMarker marker) {
         this();
      }
   }
}
