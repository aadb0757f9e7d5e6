/*
 * Zero-argument random, returning a double in [0, 1) from Math.random.
 */
package app.expression.function;

final class RandomFunction extends NullaryFunction {
    public RandomFunction() {
        super("random");
    }

    @Override
    protected double compute() {
        return Math.random();
    }
}
