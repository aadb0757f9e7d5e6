package app.control.binding;

import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import j.a0.d.g_2;
import j.a0.d.k_2;

/**
 * Control with a single double adapter bound to the slider variable.
 */
public class SliderControl extends ControlState<SliderConfig> {
   public static final Factory Companion = new Factory(null);

   private SliderControl(Realm realm, SliderConfig config, DoubleValueAdapter sliderAdapter) {
      super(realm, config, sliderAdapter);
   }

   // Accessor constructor used by the factory.
   public SliderControl(Realm realm, SliderConfig config, DoubleValueAdapter sliderAdapter, g_2 marker) {
      this(realm, config, sliderAdapter);
   }

   public static final class Factory {
      private Factory() {
      }

      public final SliderControl create(Realm realm, SliderConfig config) {
         k_2.e(realm, "realm");
         k_2.e(config, "config");
         Object companion = SliderControl.Companion;
         Object converter = DoubleValueAdapter.converter;
         VariableExpr sliderVariable = SliderConfig.VAR_SLIDER_VALUE;
         k_2.d(sliderVariable, "SliderConfig.VAR_SLIDER_VALUE");
         ActionList sliderSequence = config.getSliderSequence();
         k_2.d(sliderSequence, "config.sliderSequence");
         Expr sliderExpression = config.getSliderExpression();
         k_2.d(sliderExpression, "config.sliderExpression");
         // The adapter takes the slider sequence and expression straight from the config.
         DoubleValueAdapter sliderAdapter = new DoubleValueAdapter(sliderVariable, sliderSequence, sliderExpression);
         // The trailing null only selects the public constructor.
         return new SliderControl(realm, config, sliderAdapter, null);
      }

      // Accessor constructor for the companion instance.
      public Factory(g_2 marker) {
         this();
      }
   }
}
