/*
 * Builds the control state for a slider with an on/off switch from a SliderSwitchConfig.
 * Companion.create first makes a BooleanValueAdapter on VAR_SWITCH_VALUE from the switch sequence
 * and expression. It then makes a DoubleValueAdapter on the slider variable from the slider
 * sequence and expression, and passes both to ControlState with the switch first. Unlike
 * RgbSwitchControl, the switch here is not optional.
 */
package app.control.binding;

import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SliderSwitchControl extends ControlState<SliderSwitchConfig> {
   public static final SliderSwitchControl.Factory Companion = new SliderSwitchControl.Factory(null);

   private SliderSwitchControl(Realm realm, SliderSwitchConfig config, BooleanValueAdapter switchAdapter, DoubleValueAdapter sliderAdapter) {
      super(realm, config, switchAdapter, sliderAdapter);
   }

   // Accessor constructor used by the factory.
   public SliderSwitchControl(Realm realm, SliderSwitchConfig config, BooleanValueAdapter switchAdapter, DoubleValueAdapter sliderAdapter, DefaultConstructorMarker marker) {
      this(realm, config, switchAdapter, sliderAdapter);
   }

   public static final class Factory {
      private Factory() {
      }

      /**
       * Each config value is null-checked as it is read, so a missing switch field throws before
       * the slider fields are touched.
       */
      public final SliderSwitchControl create(Realm realm, SliderSwitchConfig config) {
         Intrinsics.checkNotNullParameter(realm, "realm");
         Intrinsics.checkNotNullParameter(config, "config");
         Object companion = SliderSwitchControl.Companion;
         VariableExpr switchVariable = SliderSwitchConfig.VAR_SWITCH_VALUE;
         Intrinsics.checkNotNullExpressionValue(switchVariable, "SliderSwitchConfig.VAR_SWITCH_VALUE");
         ActionList switchSequence = config.getSwitchSequence();
         Intrinsics.checkNotNullExpressionValue(switchSequence, "config.switchSequence");
         Expr switchExpression = config.getSwitchExpression();
         Intrinsics.checkNotNullExpressionValue(switchExpression, "config.switchExpression");
         BooleanValueAdapter switchAdapter = new BooleanValueAdapter(switchVariable, switchSequence, switchExpression);
         Object converter = DoubleValueAdapter.converter;
         // The slider variable comes from SliderConfig, not SliderSwitchConfig, so it is the same
         // VariableExpr that SliderControl binds.
         VariableExpr sliderVariable = SliderConfig.VAR_SLIDER_VALUE;
         Intrinsics.checkNotNullExpressionValue(sliderVariable, "SliderSwitchConfig.VAR_SLIDER_VALUE");
         ActionList sliderSequence = config.getSliderSequence();
         Intrinsics.checkNotNullExpressionValue(sliderSequence, "config.sliderSequence");
         Expr sliderExpression = config.getSliderExpression();
         Intrinsics.checkNotNullExpressionValue(sliderExpression, "config.sliderExpression");
         DoubleValueAdapter sliderAdapter = new DoubleValueAdapter(sliderVariable, sliderSequence, sliderExpression);
         // New adapters are built on every call, so two controls created from one config never
         // share an adapter.
         return new SliderSwitchControl(realm, config, switchAdapter, sliderAdapter, null);
      }

      // Accessor constructor for the companion instance.
      public Factory(DefaultConstructorMarker marker) {
         this();
      }
   }
}
