/*
 * Built-in one-argument function atan, returning Math.atan of its numeric argument.
 */
package app.expression.function;

final class AtanFunction extends UnaryFunction {
    public AtanFunction() {
        super("atan");        
    }

    @Override
    protected double apply(double arg) {
        return Math.atan(arg);
    }
    
}
