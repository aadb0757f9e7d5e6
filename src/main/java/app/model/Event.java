package app.model;

/**
 * Returned by Source.resolve for a named attribute.
 */
public class Event extends Element {
    public String getTitle() {
        throw null;
    }
}
