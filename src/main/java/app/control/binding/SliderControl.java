/*
 * Builds the control state for a plain slider. Companion.create binds the config's slider sequence
 * and slider expression to VAR_SLIDER_VALUE in one DoubleValueAdapter, then hands that single
 * adapter to ControlState together with the realm and config.
 */
package app.control.binding;

import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class SliderControl extends ControlState<SliderConfig> {
   public static final Factory Companion = new Factory(null);

   private SliderControl(Realm realm, SliderConfig config, DoubleValueAdapter sliderAdapter) {
      super(realm, config, sliderAdapter);
   }

   // Accessor constructor used by the factory.
   public SliderControl(Realm realm, SliderConfig config, DoubleValueAdapter sliderAdapter, DefaultConstructorMarker marker) {
      this(realm, config, sliderAdapter);
   }

   public static final class Factory {
      private Factory() {
      }

      /**
       * Throws on a null realm or config, and on a config whose slider sequence or expression is
       * null, before any object is created.
       */
      public final SliderControl create(Realm realm, SliderConfig config) {
         Intrinsics.checkNotNullParameter(realm, "realm");
         Intrinsics.checkNotNullParameter(config, "config");
         Object companion = SliderControl.Companion;
         Object converter = DoubleValueAdapter.converter;
         VariableExpr sliderVariable = SliderConfig.VAR_SLIDER_VALUE;
         Intrinsics.checkNotNullExpressionValue(sliderVariable, "SliderConfig.VAR_SLIDER_VALUE");
         ActionList sliderSequence = config.getSliderSequence();
         Intrinsics.checkNotNullExpressionValue(sliderSequence, "config.sliderSequence");
         Expr sliderExpression = config.getSliderExpression();
         Intrinsics.checkNotNullExpressionValue(sliderExpression, "config.sliderExpression");
         // The variable is the SliderConfig constant, so every slider built here binds the same
         // VariableExpr.
         DoubleValueAdapter sliderAdapter = new DoubleValueAdapter(sliderVariable, sliderSequence, sliderExpression);
         return new SliderControl(realm, config, sliderAdapter, null);
      }

      // Accessor constructor for the companion instance.
      public Factory(DefaultConstructorMarker marker) {
         this();
      }
   }
}
