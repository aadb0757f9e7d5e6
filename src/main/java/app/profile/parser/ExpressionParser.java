/*
 * Turns a space-separated postfix formula into one expression tree. parse walks the input with
 * tokenAt and hands each token to the subclass's handleToken, which calls the push and operator
 * methods here; all of them share one stack of partial expressions. Binary operators pop the right
 * operand first and then the left, so operands keep their written order: x then y then the
 * subtract symbol builds x minus y. Input and stack are instance fields reset at the start of each
 * parse, so one instance handles one parse at a time.
 */
package app.profile.parser;

import calc.expr.BinaryExpr;
import calc.expr.Expr;
import calc.expr.Function2;
import calc.expr.FunctionCall;
import calc.expr.LiteralExpr;
import calc.expr.Operator;
import calc.expr.UnaryExpr;
import calc.expr.UnaryOperator;
import calc.expr.ValueExpr;
import calc.expr.VariableExpr;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class ExpressionParser {
  /**
   * A double-quoted string whose body allows backslash escapes, so an escaped quote does not end
   * it.
   */
  final static Pattern STRING_PATTERN = Pattern.compile("\\\"(\\\\.|[^\\\\\\\"])*\\\"");
  /**
   * A dollar-delimited block of letters, digits and whitespace; because whitespace is allowed,
   * such a token may contain spaces.
   */
  final static Pattern BYTE_ARRAY_PATTERN = Pattern.compile("[$][0-9A-Za-z \\r\\n\\t]*[$]");
  private String input;
  private final ArrayList<Expr> stack = new ArrayList<>();
  private final ConstantResolver constants = ConstantResolver.RESOLVER;
  private final FunctionResolver functions = FunctionResolver.RESOLVER;
  private final VariableResolver variables;

  protected ExpressionParser(VariableResolver variableResolver) {
    this.variables = variableResolver;
  }

  /**
   * Returns the token starting at i: quoted strings and byte arrays are matched by their pattern,
   * which must begin exactly at i or the token counts as unterminated; any other token runs to the
   * next space or the end of input.
   */
  private String tokenAt(int i) throws PositionParseException {
    char ch = input.charAt(i);
    String token;
    Matcher m;
    if (ch == '"') {
      m = STRING_PATTERN.matcher(input);
      if (!m.find(i) || m.start() != i) throw new PositionParseException(i, "Unterminated string");
      token = m.group();
    } else if (ch == '$') {
      m = BYTE_ARRAY_PATTERN.matcher(input);
      if (!m.find(i) || m.start() != i) throw new PositionParseException(i, "Unterminated byte array");
      token = m.group();
    } else {
      int nxt = input.indexOf(' ', i);
      token = nxt == -1 ? input.substring(i) : input.substring(i, nxt);
    }
    return token;
  }

  private LiteralExpr parseLiteral(String token) throws ParseException2 {
    try {
      return LiteralExpr.parse(token);
    } catch (IllegalArgumentException iae) {
      throw new ParseException2("Invalid literal: " + token, iae);
    }
  }

  protected void add() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    push(new BinaryExpr(Operator.ADD, x, y));
  }

  protected void pushConstant(String token) throws ParseException2 {
    ValueExpr expr = constants.findConstant(token);
    if (expr == null) throw new ParseException2("No such constant: " + token);
    push(expr);
  }

  protected void divide() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    this.push(new BinaryExpr(Operator.DIVIDE, x, y));
  }

  protected void equalTo() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    this.push(new BinaryExpr(Operator.EQUAL_TO, x, y));
  }

  /**
   * Pops arity arguments into the array back to front, so the first written argument lands at
   * index 0: with a, b, c on the stack and f{2}, arguments become b then c, and a stays on the
   * stack.
   */
  void pushFunction(String name, int arity) throws ParseException2 {
    Function2 f = this.functions.findFunction(name, arity);
    if (f == null) throw new ParseException2("No such function: " + name + "{" + arity + "}");
    Expr[] arguments = new Expr[arity];
    for (int i = arity - 1; i >= 0; --i) {
      arguments[i] = pop();
    }
    this.push(new FunctionCall(f, arguments));
  }

  void greaterOrEqual() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    this.push(new BinaryExpr(Operator.GREATER_OR_EQUAL, x, y));
  }

  protected void greaterThan() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    this.push(new BinaryExpr(Operator.GREATER_THAN, x, y));
  }

  void lessOrEqual() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    this.push(new BinaryExpr(Operator.LESS_OR_EQUAL, x, y));
  }

  protected void lessThan() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    this.push(new BinaryExpr(Operator.LESS_THAN, x, y));
  }

  protected void pushLiteral(String token) throws ParseException2 {
    LiteralExpr lit = parseLiteral(token);
    push(lit);
  }

  protected void logicalAnd() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    push(new BinaryExpr(Operator.LOGICAL_AND, x, y));
  }

  protected void logicalNot() throws ParseException2 {
    Expr x = this.pop();
    push(new UnaryExpr(UnaryOperator.LOGICAL_NOT, x));
  }

  protected void logicalOr() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    push(new BinaryExpr(Operator.LOGICAL_OR, x, y));
  }

  void modulus() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    push(new BinaryExpr(Operator.MODULUS, x, y));
  }

  protected void multiply() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    this.push(new BinaryExpr(Operator.MULTIPLY, x, y));
  }

  protected void notEqualTo() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    this.push(new BinaryExpr(Operator.NOT_EQUAL_TO, x, y));
  }

  public final Expr parse(String input) throws ParseException2 {
    this.input = input;
    this.stack.clear();
    final int len = input.length();
    String token;
    // tokens are separated by a single space
    for (int i = 0; i < len; i += 1 + token.length()) {
      token = tokenAt(i);
      handleToken(token);
    }
    // Exactly one finished expression must remain: empty input leaves none, and operands with too
    // few operators leave several.
    if (stack.size() != 1) throw new ParseException2("stack size: " + stack.size());
    return pop();
  }

  protected abstract void handleToken(String token) throws ParseException2;

  protected Expr pop() throws ParseException2 {
    // Too few operands for an operator surface here as a ParseException2 rather than an index
    // error.
    if (this.stack.isEmpty()) throw new ParseException2("stack is empty");
    return this.stack.remove(this.stack.size() - 1);
  }

  protected void push(Expr x) {
    this.stack.add(x);
  }

  protected void subtract() throws ParseException2 {
    Expr y = this.pop();
    Expr x = this.pop();
    this.push(new BinaryExpr(Operator.SUBTRACT, x, y));
  }

  void unaryMinus() throws ParseException2 {
    Expr x = this.pop();
    push(new UnaryExpr(UnaryOperator.UNARY_MINUS, x));
  }

  protected void pushVariable(String token) throws ParseException2 {
    VariableExpr expr = variables.resolve(token);
    if (expr == null) throw new ParseException2("No such variable: " + token);
    push(expr);
  }
}
