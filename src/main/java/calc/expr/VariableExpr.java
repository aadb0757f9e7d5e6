package calc.expr;

/**
 * Variables "parsed" from plain text identified by optional {@code <scope>} and required {@code <name>},
 * separated by colon {@code <scope>:<name>}. Variable resolvers may use these values to retrieve the
 * corresponding variable data and return its {@link Result}.
 *
 */
public class VariableExpr extends Expr {

  public final String scope;
  public final String name;

  public VariableExpr(String name) {
    this("", name);
  }

  public static VariableExpr parse(String text) {
    int index = text.indexOf(':');
    // Splits at the first colon, so "a:b:c" gives scope "a" and name "b:c", and ":x" equals the
    // variable "x".
    return (index == -1) ? new VariableExpr(text) : new VariableExpr(text.substring(0, index), text.substring(++index));
  }

  /**
   * Neither part is checked; qualifiedName, equals and hashCode all need both to be non-null.
   */
  public VariableExpr(String scope, String name) {
    this.scope = scope;
    this.name = name;
  }

  @Override public <T, E extends Exception> T accept(ExprVisitor<T, E> visitor) {
    return visitor.visitVariable(this);
  }

  @Override public VariableExpr copy() {
    return new VariableExpr(scope, name);
  }

  public String qualifiedName() {
    // An empty scope prints the bare name, e.g. x; otherwise the output is scope:name.
    return scope.isEmpty() ? name : scope + ':' + name;
  }

  @Override public boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof VariableExpr)) {
      return false;
    }
    VariableExpr variable = (VariableExpr) object;
    return scope.equals(variable.scope) && name.equals(variable.name);
  }

  @Override public int hashCode() {
    return scope.hashCode() ^ name.hashCode();
  }

  @Override public String toString() {
    return qualifiedName();
  }


}
