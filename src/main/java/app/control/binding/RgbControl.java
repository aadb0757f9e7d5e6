/*
 * Bridges one packed colour int to three expression variables for red, green and blue, each seen
 * as a 0..1 fraction. readFromRealm builds the colour by evaluating the three configured
 * expressions. setVariableValue rewrites a single channel of the current colour through
 * withChannel, and getResult turns one channel back into a fraction. The colour is read and
 * written through the inherited getValue and setValue, and toChannel and toFraction are shared so
 * a value written and then read comes back at channel precision.
 */
package app.control.binding;

import android.graphics.Color;

import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import calc.expr.Expr;
import calc.expr.Result;
import calc.expr.VariableExpr;

import app.profile.model.ActionList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.collections.CollectionsKt;

import java.util.HashSet;

public final class RgbControl extends ValueAdapter<Integer> {
   private final Expr redExpression;
   private final Expr greenExpression;
   private final Expr blueExpression;
   /**
    * The three channel variables are fixed to the RgbConfig constants, so withChannel and
    * getResult accept exactly these and throw IllegalArgumentException for any other variable.
    */
   private final VariableExpr redVariable;
   private final VariableExpr greenVariable;
   private final VariableExpr blueVariable;

   public RgbControl(ActionList eventSequence, Expr redExpression, Expr greenExpression, Expr blueExpression) {
      super(new HashSet(CollectionsKt.listOf(new VariableExpr[]{RgbConfig.VAR_RED_VALUE, RgbConfig.VAR_GREEN_VALUE, RgbConfig.VAR_BLUE_VALUE})), eventSequence, 0);
      Intrinsics.checkNotNullParameter(eventSequence, "eventSequence");
      Intrinsics.checkNotNullParameter(redExpression, "redExpression");
      Intrinsics.checkNotNullParameter(greenExpression, "greenExpression");
      Intrinsics.checkNotNullParameter(blueExpression, "blueExpression");
      this.redExpression = redExpression;
      this.greenExpression = greenExpression;
      this.blueExpression = blueExpression;
      Intrinsics.checkNotNullExpressionValue(RgbConfig.VAR_RED_VALUE, "RgbConfig.VAR_RED_VALUE");
      this.redVariable = RgbConfig.VAR_RED_VALUE;
      Intrinsics.checkNotNullExpressionValue(RgbConfig.VAR_GREEN_VALUE, "RgbConfig.VAR_GREEN_VALUE");
      this.greenVariable = RgbConfig.VAR_GREEN_VALUE;
      Intrinsics.checkNotNullExpressionValue(RgbConfig.VAR_BLUE_VALUE, "RgbConfig.VAR_BLUE_VALUE");
      this.blueVariable = RgbConfig.VAR_BLUE_VALUE;
   }

   /**
    * Splits the current colour into channels, replaces only the one named by variable, and
    * repacks. For example, current 0xFF102030 with green set to 0.5 gives channel 128 and result
    * 0xFF108030, leaving red and blue untouched.
    */
   private final int withChannel(VariableExpr variable, Object value) {
      int rgbValue = this.getValue().intValue();
      int r = Color.red(rgbValue);
      int g = Color.green(rgbValue);
      int b = Color.blue(rgbValue);
      if(Intrinsics.areEqual(variable, this.redVariable)) {
         r = this.channelFromValue(value);
      } else if(Intrinsics.areEqual(variable, this.greenVariable)) {
         g = this.channelFromValue(value);
      } else {
         if(!Intrinsics.areEqual(variable, this.blueVariable)) {
            throw new IllegalArgumentException();
         }

         b = this.channelFromValue(value);
      }

      // Color.rgb always sets alpha to 255, so a write makes even the initial value 0 opaque.
      return Color.rgb(r, g, b);
   }

   // Maps a 0..1 fraction to a channel value clamped to 0..255.
   private final int toChannel(double x) {
      // For example, 0.5 gives 127.5, rounded to 128, and 1.2 gives 306, clamped to 255;
      // roundToLong throws IllegalArgumentException for NaN.
      return (int)Math.min(Math.max(MathKt.roundToLong(x * (double)255), 0L), (long)255);
   }

   private final double toFraction(int x) {
      // Inverse of toChannel: 128 gives about 0.502, which toChannel maps back to 128.
      return (double)x / (double)255;
   }

   private final int channelFromValue(Object value) {
      return this.toChannel(this.asDouble(value));
   }

   private final double asDouble(Object value) {
      double result;
      if(value instanceof Boolean) {
         // A Boolean true becomes 1.0 and so a full channel of 255; false gives channel 0.
         result = (Boolean)value ? (double)1 : (double)0;
      } else {
         if(!(value instanceof Number)) {
            throw new IllegalArgumentException();
         }

         result = ((Number)value).doubleValue();
      }

      return result;
   }

   @Override
   public void setVariableValue(VariableExpr variable, Object value) {
      Intrinsics.checkNotNullParameter(variable, "variable");
      Intrinsics.checkNotNullParameter(value, "value");
      this.setValue(this.withChannel(variable, value));
   }

   @Override
   public Result<Double> getResult(VariableExpr variable) {
      Intrinsics.checkNotNullParameter(variable, "variable");
      Result result;
      if(Intrinsics.areEqual(variable, this.redVariable)) {
         result = new Result(this.toFraction(Color.red(this.getValue().intValue())), this.isValid());
      } else if(Intrinsics.areEqual(variable, this.greenVariable)) {
         result = new Result(this.toFraction(Color.green(this.getValue().intValue())), this.isValid());
      } else {
         if(!Intrinsics.areEqual(variable, this.blueVariable)) {
            throw new IllegalArgumentException();
         }

         result = new Result(this.toFraction(Color.blue(this.getValue().intValue())), this.isValid());
      }

      return result;
   }

   @Override
   protected Result<Integer> readFromRealm(Realm realm) {
      Intrinsics.checkNotNullParameter(realm, "realm");
      // Each expression is evaluated as a double by the realm. A null value fails the Kotlin null
      // check with an exception, and each value is scaled and clamped by toChannel.
      Result redValue = realm.getDoubleVariable(this.redExpression);
      Result greenValue = realm.getDoubleVariable(this.greenExpression);
      Result blueValue = realm.getDoubleVariable(this.blueExpression);
      Intrinsics.checkNotNullExpressionValue(redValue.value, "redValue.value");
      int r = this.toChannel(((Number)redValue.value).doubleValue());
      Intrinsics.checkNotNullExpressionValue(greenValue.value, "greenValue.value");
      int g = this.toChannel(((Number)greenValue.value).doubleValue());
      Intrinsics.checkNotNullExpressionValue(blueValue.value, "blueValue.value");
      int b = this.toChannel(((Number)blueValue.value).doubleValue());
      int color = Color.argb(255, r, g, b);
      // The colour counts as constant only when all three channel expressions are constant; one
      // varying channel makes the whole result varying.
      boolean constant = redValue.constant && greenValue.constant && blueValue.constant;
      return new Result(Integer.valueOf(color), constant);
   }

   @Override
   protected Integer parseMemento(String memento) {
      Intrinsics.checkNotNullParameter(memento, "memento");
      // Parses through long because an opaque colour written as 8 hex digits, such as ff102030, is
      // above Integer.MAX_VALUE and would fail Integer.parseInt; the int cast keeps the low 32
      // bits, giving 0xFF102030.
      return Integer.valueOf((int)Long.parseLong(memento, 16));
   }
}
