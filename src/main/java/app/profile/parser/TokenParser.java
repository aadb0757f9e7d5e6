/*
 * Classifies each postfix token and calls the matching ExpressionParser step. Operator symbols are
 * compared first, in a fixed order, so any token equal to a symbol is an operator. After that,
 * uppercase names become constants, name{n} becomes a call with n arguments, and lowercase names
 * with an optional lowercase prefix and colon become variables. Everything else is parsed as a
 * literal, which fails with ParseException2 if it is invalid.
 */
package app.profile.parser;

import calc.expr.Operator;
import calc.expr.UnaryOperator;

import java.util.regex.Pattern;

class TokenParser extends ExpressionParser {
  final static Pattern CONSTANT_PATTERN = Pattern.compile("[A-Z][A-Z0-9_]*");
  /**
   * An optional lowercase prefix and colon, such as ns:x, then a name starting with a lowercase
   * letter.
   */
  final static Pattern VARIABLE_PATTERN = Pattern.compile("([a-z]+:)?[a-z][a-zA-Z0-9_]*");
  private final static Pattern FUNCTION_PATTERN = Pattern.compile("[a-z][a-zA-Z0-9_]*\\{[0-9]+\\}");

  // the number following a function name
  private int parseArity(String token) {
    // Takes the digits between the first brace and the last character: for f{12}, lb is 1, rb is 4
    // and the substring is 12.
    int lb = token.indexOf('{');
    int rb = token.length() - 1;
    String arityStr = token.substring(lb + 1, rb);
    int arity = Integer.parseInt(arityStr);
    return arity;
  }

  private String functionName(String token) {
    int lb = token.indexOf('{');
    return token.substring(0, lb);
  }

  TokenParser(VariableResolver variableResolver) {
    super(variableResolver);
  }

  @Override protected void handleToken(String token) throws ParseException2 {
    if (token.equals(Operator.LOGICAL_AND.getSymbol())) {
      logicalAnd();
    } else if (token.equals(Operator.LOGICAL_OR.getSymbol())) {
      logicalOr();
    } else if (token.equals(UnaryOperator.LOGICAL_NOT.getSymbol())) {
      logicalNot();
    } else if (token.equals(UnaryOperator.UNARY_MINUS.getSymbol())) {
      unaryMinus();
    } else if (token.equals(Operator.LESS_THAN.getSymbol())) {
      lessThan();
    } else if (token.equals(Operator.LESS_OR_EQUAL.getSymbol())) {
      lessOrEqual();
    } else if (token.equals(Operator.GREATER_THAN.getSymbol())) {
      greaterThan();
    } else if (token.equals(Operator.GREATER_OR_EQUAL.getSymbol())) {
      greaterOrEqual();
    } else if (token.equals(Operator.EQUAL_TO.getSymbol())) {
      equalTo();
    } else if (token.equals(Operator.NOT_EQUAL_TO.getSymbol())) {
      notEqualTo();
    } else if (token.equals(Operator.ADD.getSymbol())) {
      add();
    } else if (token.equals(Operator.SUBTRACT.getSymbol())) {
      subtract();
    } else if (token.equals(Operator.MULTIPLY.getSymbol())) {
      multiply();
    } else if (token.equals(Operator.DIVIDE.getSymbol())) {
      divide();
    } else if (token.equals(Operator.MODULUS.getSymbol())) {
      modulus();
    } else if (CONSTANT_PATTERN.matcher(token).matches()) {
      // constants are ALL_CAPS or NUM2_VALUE1
      pushConstant(token);
    } else if (FUNCTION_PATTERN.matcher(token).matches()) {
      pushFunction(functionName(token), parseArity(token));
    } else if (VARIABLE_PATTERN.matcher(token).matches()) {
      pushVariable(token);
    } else {
      // Numbers, quoted strings and byte arrays reach here because no name pattern matches them.
      pushLiteral(token);
    }
  }
}
