/*
 * Pairs one component with its constraints and records the layout that holds it. The constructor
 * rejects nulls and attaches the component, so each component belongs to one entry for its
 * lifetime.
 */
package app.layout.model;

public abstract class LayoutEntry<C extends LayoutConstraints> {

    private final LayoutComponent component;
    private final C constraints;
    private LayoutComponent parent;

    LayoutEntry(LayoutComponent component, C constraints) {
        if (component == null) {
            throw new IllegalArgumentException();
        }
        if (constraints == null) {
            throw new IllegalArgumentException();
        }
        this.component = component;
        this.constraints = constraints;
        // Attaching last means a failed null check leaves the component unattached; a component
        // that is already attached throws here.
        this.component.attach(this);
    }

    public LayoutComponent getComponent() {
        return component;
    }

    /**
     * Setting a parent while one is set throws, but null is always accepted, so an entry must be
     * removed before it moves to another layout.
     */
    final void setParent(LayoutComponent layoutModel) {
        if (layoutModel != null && parent != null) {
            throw new IllegalStateException(
            "layout entry already linked to a parent layout component");
        }
        this.parent = layoutModel;
    }
    
    @Override
    public String toString() {
        return String.format("Entry {comp=%s, constr=%s}",
            component, constraints
        );
    }
}
