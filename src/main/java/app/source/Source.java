/*
 * Abstract lookup that resolves an attribute name to an Event, or to null when absent, as AppMain
 * does.
 */
package app.source;

import app.model.Event;

public abstract class Source {
    public abstract Event resolve(String attr);
}
