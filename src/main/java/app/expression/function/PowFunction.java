/*
 * Two-argument pow, raising the first argument to the second, e.g. pow(2, 3) is 8.0.
 */
package app.expression.function;

final class PowFunction extends BinaryFunction {
    public PowFunction() {
        super("pow");        
    }

    @Override
    protected double apply(double lhs, double rhs) {
        return Math.pow(lhs, rhs);
    }
    
}
