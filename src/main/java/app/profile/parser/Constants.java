/*
 * Builds a fixed table of named values (NIL, the two booleans, PI, TAU, E and sixteen direction
 * levels) that the parser resolves by name. Each value is created as a static field, then the
 * static block registers it under its text so findByName can return it, and an unknown name yields
 * null. now() builds a fresh date-time value on each call and is not registered, so NOW cannot be
 * found by name.
 */
package app.profile.parser;

import calc.expr.ValueExpr;
import knx.types.datetime.DateTime;
import knx.types.datetime.DirectionLevel;

import java.util.HashMap;

public class Constants {
  /**
   * Wraps a new Object, so its value is distinct from every boolean, number or other object.
   */
  public static final ValueExpr NIL = new ValueExpr(new Object(), "NIL");
  public static final ValueExpr TRUE = new ValueExpr(Boolean.TRUE, "TRUE");
  public static final ValueExpr FALSE = new ValueExpr(Boolean.FALSE, "FALSE");
  public static final ValueExpr PI = new ValueExpr(Math.PI, "PI");
  private static final ValueExpr TAU = new ValueExpr(Math.PI * 2.0, "TAU");
  public static final ValueExpr E = new ValueExpr(Math.E, "E");
  private static final ValueExpr DOWN0 = new ValueExpr(DirectionLevel.DOWN_0, "DOWN0");
  public static final ValueExpr DOWN1 = new ValueExpr(DirectionLevel.DOWN_1, "DOWN1");
  private static final ValueExpr DOWN2 = new ValueExpr(DirectionLevel.DOWN_2, "DOWN2");
  private static final ValueExpr DOWN3 = new ValueExpr(DirectionLevel.DOWN_3, "DOWN3");
  private static final ValueExpr DOWN4 = new ValueExpr(DirectionLevel.DOWN_4, "DOWN4");
  private static final ValueExpr DOWN5 = new ValueExpr(DirectionLevel.DOWN_5, "DOWN5");
  private static final ValueExpr DOWN6 = new ValueExpr(DirectionLevel.DOWN_6, "DOWN6");
  private static final ValueExpr DOWN7 = new ValueExpr(DirectionLevel.DOWN_7, "DOWN7");
  private static final ValueExpr UP0 = new ValueExpr(DirectionLevel.UP_0, "UP0");
  private static final ValueExpr UP1 = new ValueExpr(DirectionLevel.UP_1, "UP1");
  private static final ValueExpr UP2 = new ValueExpr(DirectionLevel.UP_2, "UP2");
  private static final ValueExpr UP3 = new ValueExpr(DirectionLevel.UP_3, "UP3");
  private static final ValueExpr UP4 = new ValueExpr(DirectionLevel.UP_4, "UP4");
  private static final ValueExpr UP5 = new ValueExpr(DirectionLevel.UP_5, "UP5");
  private static final ValueExpr UP6 = new ValueExpr(DirectionLevel.UP_6, "UP6");
  private static final ValueExpr UP7 = new ValueExpr(DirectionLevel.UP_7, "UP7");

  /**
   * Must be declared above the static block, because static initializers run in text order and
   * register would otherwise find a null map.
   */
  private static final HashMap<String, ValueExpr> BY_NAME = new HashMap();
  private static final HashMap<DirectionLevel, ValueExpr> BY_VALUE = new HashMap();

  static {
    register(NIL);
    register(TRUE);
    register(FALSE);
    register(PI);
    register(TAU);
    register(E);
    register(DOWN0);
    register(DOWN1);
    register(DOWN2);
    register(DOWN3);
    register(DOWN4);
    register(DOWN5);
    register(DOWN6);
    register(DOWN7);
    register(UP0);
    register(UP1);
    register(UP2);
    register(UP3);
    register(UP4);
    register(UP5);
    register(UP6);
    register(UP7);
  }

  public static ValueExpr findByName(String name) {
    return BY_NAME.get(name);
  }

  public static ValueExpr now() {
    return new ValueExpr(new DateTime(), "NOW");
  }

  /**
   * Keys on the value's text, so a second value with the same text replaces the first; direction
   * levels also go into BY_VALUE, keyed by their enum value.
   */
  private static void register(ValueExpr val) {
    BY_NAME.put(val.text, val);
    if (val.value instanceof DirectionLevel) {
      DirectionLevel dl = (DirectionLevel) val.value;
      BY_VALUE.put(dl, val);
    }
  }
}
