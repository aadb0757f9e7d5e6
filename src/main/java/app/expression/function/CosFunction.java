/*
 * Built-in one-argument function cos, returning Math.cos of its argument in radians.
 */
package app.expression.function;

final class CosFunction extends UnaryFunction {
    public CosFunction() {
        super("cos");        
    }

    @Override
    protected double apply(double arg) {
        return Math.cos(arg);
    }
    
}
