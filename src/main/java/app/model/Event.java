/*
 * Value holding a title; AppMain produces it from a calendar property value.
 */
package app.model;

public class Event extends Element {
    private final String title;

    public Event(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
