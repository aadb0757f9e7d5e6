/*
 * Criterion that matches while the rule context's current time is accepted by a calendar filter
 * built from a calendar id and a set of event names. A missing calendar makes it fail and is
 * logged once, until a later lookup succeeds again.
 */
package app.control.criterion;

import java.util.Set;

import app.calendar.CalendarFilter;
import app.rule.RuleContext;
import javax.annotation.Nonnull;
import org.jetbrains.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if an event from a calendar is active.
 */
public final class CalendarCriterion extends Criterion {

    private static final Logger LOG = LoggerFactory.getLogger("CalendarCriterion");
    private final String calendarId;
    private final Set<String> events;
    /**
     * Suppresses repeated warnings. It is set after the first miss and cleared on the next
     * successful lookup, so each new absence logs once.
     */
    private boolean loggedMissing;

    public CalendarCriterion(@Nonnull final String calendarId, @Nonnull final Set<String> events) {
        super(CriterionType.CALENDAR);
        this.calendarId = calendarId;
        this.events = events;
    }

    @Override
    public boolean matches(@Nonnull final RuleContext ruleContext) {
        // The context resolves the id and event names into a filter, and null here is treated as a
        // missing calendar.
        final CalendarFilter calendar = ruleContext.getCollection(calendarId, events);
        if(calendar == null) {
            if(!loggedMissing) {
                LOG.warn("Calendar does not exist: " + calendarId);
                loggedMissing = true;
            }
            return false;
        }

        loggedMissing = false;
        return calendar.accepts(ruleContext.getCalendar().getTimeInMillis());
    }

    @NotNull
    @Override
    public CalendarCriterion copy() {
        return new CalendarCriterion(this);
    }

    // Properties
    // -----------------------------------------------------------------------------------------------------------------

    public final String getCalendarId() {
        return calendarId;
    }

    public final Set<String> getEvents() {
        return events;
    }

    // Other
    // -----------------------------------------------------------------------------------------------------------------

    @NotNull
    @Override
    public String toString() {
        return "Calendar{id=" + calendarId + ", events=" + events + "}";
    }

    // Private
    // -----------------------------------------------------------------------------------------------------------------

    private CalendarCriterion(@NotNull final CalendarCriterion other) {
        super(other);
        calendarId = other.calendarId;
        // The copy holds the same event set instance as the original, and its loggedMissing starts
        // false.
        events = other.events;
    }
}
