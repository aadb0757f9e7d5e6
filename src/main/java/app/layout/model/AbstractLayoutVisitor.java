/*
 * Default traversal of the layout tree. A grid visits each child entry's component in list order,
 * while page and squeeze layouts forward to their single child. Subclasses supply visitControl.
 */
package app.layout.model;

public abstract class AbstractLayoutVisitor<V> implements LayoutVisitor<V> {
    
    @Override
    public V visitGrid(GridLayout grid) {
        return visitChildren(grid);
    }

    @Override
    public V visitPage(PageLayout page) {
        return visitSingle(page);
    }

    @Override
    public V visitSqueeze(SqueezeLayout squeeze) {
        return visitSingle(squeeze);
    }
    
    /**
     * Child results are discarded and null is returned, so a grid visit yields values only through
     * side effects.
     */
    protected V visitChildren(LayoutContainer<?, ?> container) {
        for (LayoutEntry<?> le : container.getChildren()) {
            le.getComponent().accept(this);
        }
        return null;
    }
    
    protected V visitSingle(SingleLayout<?> single) {
        LayoutComponent component = single.getChild();
        return component == null ? null : component.accept(this);
    }

}
