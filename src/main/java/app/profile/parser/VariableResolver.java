/*
 * Maps a variable token to its expression; null means unknown.
 */
package app.profile.parser;

import calc.expr.VariableExpr;

public interface VariableResolver {
  public VariableExpr resolve(String token);
}
