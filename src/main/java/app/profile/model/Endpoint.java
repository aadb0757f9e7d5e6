package app.profile.model;

/**
 * Base of the profile's parts. Setters report their changes through firePropertyChange; nothing
 * in this app listens to them.
 */
public abstract class Endpoint {

    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
    }
}
