/*
 * Rule action that blocks the calling thread for a configured number of milliseconds. If the sleep
 * is interrupted, the time already slept is added to a running total, and execute calls itself to
 * sleep only the rest. The full delay is therefore served before it returns.
 */
package app.control.action;

import app.rule.RuleContext;
import javax.annotation.Nonnull;
import org.jetbrains.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WaitAction extends Action {

    private static final Logger LOG = LoggerFactory.getLogger("WaitAction");
    private final int delayMillis;
    /**
     * Time already slept before interruptions of the current wait. It is zero between waits and in
     * copies, since the copy constructor does not set it.
     */
    private long elapsedMillis;

    public WaitAction(final int duration) {
        super(ActionType.WAIT);
        this.delayMillis = duration;
    }

    @Override
    public void execute(@Nonnull final RuleContext ruleContext) {
        final long begin = System.currentTimeMillis();

        // subtract time that was already elapsed due to previous interruptions
        long remainingMillis = delayMillis;
        try {
            if(elapsedMillis > 0) {
                // Example: a 5000 ms delay interrupted after 2000 ms leaves elapsedMillis at 2000,
                // so the recursive call sleeps 3000 ms.
                remainingMillis -= elapsedMillis;
            }
            LOG.debug("Waiting for " + remainingMillis + " milliseconds");
            Thread.sleep(remainingMillis);
        } catch (InterruptedException e) {
            elapsedMillis += (System.currentTimeMillis() - begin);
            LOG.warn("Wait was interrupted", e);
            execute(ruleContext);
        }

        // wait was executed until end, reset elapsed time
        elapsedMillis = 0;
    }

    @NotNull
    @Override
    public WaitAction copy() {
        return new WaitAction(this);
    }

    // Properties
    // -----------------------------------------------------------------------------------------------------------------

    public final int getDelayMillis() {
        return delayMillis;
    }

    // Other
    // -----------------------------------------------------------------------------------------------------------------

    @NotNull
    @Override
    public String toString() {
        return "Wait{" + delayMillis + "ms}";
    }

    // Private
    // -----------------------------------------------------------------------------------------------------------------

    private WaitAction(@NotNull final WaitAction other) {
        super(other);
        delayMillis = other.delayMillis;
    }
}
