/*
 * Built-in one-argument function tan, returning Math.tan of its argument in radians.
 */
package app.expression.function;

final class TanFunction extends UnaryFunction {
    public TanFunction() {
        super("tan");        
    }

    @Override
    protected double apply(double arg) {
        return Math.tan(arg);        
    }
    
}
