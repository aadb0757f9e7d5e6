/*
 * Built-in one-argument function sin, returning Math.sin of its argument in radians.
 */
package app.expression.function;

final class SinFunction extends UnaryFunction {
    public SinFunction() {
        super("sin");
    }

    @Override
    protected double apply(double arg) {
        return Math.sin(arg);
    }
    
}
