package app.profile.model;

import java.net.URL;

/**
 * A connection reached at a URL; its name is kept as the connection's address.
 */
public abstract class Resource extends Connection {
    private final URL url;

    Resource(String id, String name, URL url) {
        super(ConnectionType.HTTP, id, name);
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }
}
