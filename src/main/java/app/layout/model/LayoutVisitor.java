/*
 * Double-dispatch target with one method for each type of layout node, each returning V.
 */
package app.layout.model;

public interface LayoutVisitor<V> {
    V visitControl(ControlComponent control);
    V visitGrid(GridLayout grid);
    V visitPage(PageLayout page);
    V visitSqueeze(SqueezeLayout squeeze);

}
