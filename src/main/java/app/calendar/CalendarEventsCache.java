/*
 * Abstract base holding a shared logger; FileCalendarSource creates an anonymous subclass of it in
 * its constructor.
 */
package app.calendar;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CalendarEventsCache {
    private static final Logger logger;

    static {
        logger = LoggerFactory.getLogger("CalendarEventsCache");
    }

    public CalendarEventsCache() {
        new HashMap<>();
        new HashMap<>();
    }
}
