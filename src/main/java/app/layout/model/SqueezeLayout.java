/*
 * Single-child layout whose public constructor wraps the component in a new SqueezeEntry. Building
 * that entry attaches the component and makes this layout the entry's parent. Visitors reach it
 * through visitSqueeze.
 */
package app.layout.model;

public class SqueezeLayout
extends SingleLayout<SqueezeLayout.SqueezeConstraints> {
    
    public static final class SqueezeEntry
    extends LayoutEntry<SqueezeConstraints> {
        
        public SqueezeEntry(LayoutComponent component, SqueezeConstraints constraints) {
            super(component, constraints);
        }
    }

    /**
     * Like page constraints, these carry only the inherited margins.
     */
    public static final class SqueezeConstraints extends LayoutConstraints {

        @Override
        public String toString() {
            return "SqueezeConstraints";
        }
    }

    /**
     * Because the only path builds a fresh entry, a squeeze layout always has a child; a null
     * component or null constraints throw IllegalArgumentException.
     */
    public SqueezeLayout(LayoutComponent component, SqueezeLayout.SqueezeConstraints constraints) {
        this(new SqueezeEntry(component, constraints));
    }
    
    private SqueezeLayout(SqueezeEntry entry) {
        super(entry);
    }

    @Override
    public <V> V accept(LayoutVisitor<V> lv) {
        return lv.visitSqueeze(this);
    }
    
    public void stretch(float xStretch, float yStretch) {
        
    }

    public void position(int x, int y) {
        
    }

    public void resize(float x, float y) {
        
    }    
    
    @Override
    public String toString() {
        return "Squeeze";
    }
}
