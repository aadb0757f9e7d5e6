/*
 * Adapts a parsed ical4j calendar to the Source lookup, so that a calendar-level property can be
 * fetched by name as an Event whose title is the property value.
 */
package app;

import app.model.Event;
import app.source.Source;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Property;

public class AppMain extends Source {
    private final Calendar calendar;

    public AppMain(Calendar calendar) {
        this.calendar = calendar;
    }

    @Override
    public Event resolve(String attr) {
        Property property = calendar.getProperty(attr);
        return property == null ? null : new Event(property.getValue());
    }
}
