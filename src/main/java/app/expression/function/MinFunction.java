/*
 * Two-argument min, returning the smaller operand via Math.min; a NaN operand yields NaN.
 */
package app.expression.function;

final class MinFunction extends BinaryFunction {
    public MinFunction() {
        super("min");        
    }

    @Override
    protected double apply(double lhs, double rhs) {
        return Math.min(lhs, rhs);
    }
    
}
