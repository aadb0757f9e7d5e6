/*
 * Predicate over a time; file-backed filters treat that time as epoch milliseconds.
 */
package app.calendar;

public interface CalendarFilter {
    boolean accepts(long begTime);
}
