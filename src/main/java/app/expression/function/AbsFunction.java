/*
 * Built-in one-argument function abs, returning Math.abs of its numeric argument.
 */
package app.expression.function;

final class AbsFunction extends UnaryFunction {
    AbsFunction() {
        super("abs");        
    }

    @Override
    protected double apply(double arg) {
        return Math.abs(arg);
    }
    
}
