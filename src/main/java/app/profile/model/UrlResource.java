/*
 * A resource identified by an id and a name and located by a URL.
 */
package app.profile.model;

import java.net.URL;

public class UrlResource extends Resource {
    public UrlResource(String id, String name, URL url) {
        super(id, name, url);
    }
}
