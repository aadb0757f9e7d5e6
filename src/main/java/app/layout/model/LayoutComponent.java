/*
 * Base of every node in the layout tree; accept dispatches to the matching LayoutVisitor method.
 */
package app.layout.model;

import app.profile.model.Endpoint;

public abstract class LayoutComponent extends Endpoint {
    
    private LayoutEntry<?> entry;
    
    LayoutComponent() {
    }
    
    /**
     * Called from the LayoutEntry constructor. A null entry throws IllegalArgumentException, and a
     * component may be attached only once, so reusing it in a second entry throws
     * IllegalStateException.
     */
    final void attach(LayoutEntry<?> entry) {
        if (entry == null) {
            throw new IllegalArgumentException();
        }
        if (this.entry != null) {
            throw new IllegalStateException(
            "layout component already attached to a parent layout entry");
        }
        this.entry  = entry;
    }
    
    abstract public <V> V accept(LayoutVisitor<V> lv);
}
