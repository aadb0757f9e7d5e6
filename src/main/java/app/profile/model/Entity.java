package app.profile.model;

/**
 * Base of the profile's parts that have an id.
 */
public abstract class Entity extends Endpoint {
    protected final String id;

    protected Entity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
