/*
 * Built-in one-argument function acos, returning Math.acos of its numeric argument.
 */
package app.expression.function;

final class AcosFunction extends UnaryFunction {
    public AcosFunction() {
        super("acos");        
    }

    @Override
    protected double apply(double arg) {
        return Math.acos(arg);
    }
    
}
