/*
 * Built-in one-argument function asin, returning Math.asin of its numeric argument.
 */
package app.expression.function;

final class AsinFunction extends UnaryFunction {
    public AsinFunction() {
        super("asin");        
    }

    @Override
    protected double apply(double arg) {
        return Math.asin(arg);
    }
    
}
