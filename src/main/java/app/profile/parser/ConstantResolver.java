/*
 * Maps a constant name to its value; the default searches Constants.
 */
package app.profile.parser;

import calc.expr.ValueExpr;

public interface ConstantResolver {
  static final ConstantResolver RESOLVER = Constants::findByName;

  public ValueExpr findConstant(String name);
}
