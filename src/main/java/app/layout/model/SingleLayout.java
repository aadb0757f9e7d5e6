/*
 * Base for layouts with at most one child entry. A null entry leaves the layout empty, and
 * getChild then returns null.
 */
package app.layout.model;

public abstract class SingleLayout<C extends LayoutConstraints> extends LayoutComponent {
    
    private LayoutEntry<C> child;

    SingleLayout(LayoutEntry<C> e) {
        if (e != null) {
            child = e;
            // Throws if the entry already has another parent, so one entry cannot sit in two
            // layouts.
            e.setParent(this);
        }
    }
    
    public LayoutComponent getChild() {
        return child == null ? null : child.getComponent();
    }
    
}
