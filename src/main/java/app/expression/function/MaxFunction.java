/*
 * Two-argument max, returning the larger operand via Math.max; a NaN operand yields NaN.
 */
package app.expression.function;

final class MaxFunction extends BinaryFunction {
    public MaxFunction() {
        super("max");        
    }

    @Override
    protected double apply(double lhs, double rhs) {
        return Math.max(lhs, rhs);
    }
    
}
