/*
 * Finds a function by name and argument count; the default looks it up in FunctionRegistry.
 */
package app.profile.parser;

import app.expression.function.FunctionRegistry;
import calc.expr.Function2;

public interface FunctionResolver {
  static final FunctionResolver RESOLVER = FunctionRegistry::find;

  public Function2 findFunction(String name, int arity);
}
