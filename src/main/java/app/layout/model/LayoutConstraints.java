/*
 * Base for per-child placement data holding four margins. setMargins updates them in the order
 * left, top, right, bottom, and each update fires its own property change.
 */
package app.layout.model;

import app.profile.model.Endpoint;

public abstract class LayoutConstraints extends Endpoint {
    
    private int top, left, bottom, right;

    LayoutConstraints() {
    }
    
    private void setMarginBottom(int bottom) {
        // The old margin is boxed before assignment so the change call can report it; one
        // setMargins call makes four such calls.
        Integer old = this.bottom;
        this.bottom = bottom;
        firePropertyChange("marginBottom", old, bottom);        
    }
    
    private void setMarginLeft(int left) {
        Integer old = this.left;
        this.left = left;
        firePropertyChange("marginLeft", old, left);        
    }
    
    private void setMarginRight(int right) {
        Integer old = this.right;
        this.right = right;
        firePropertyChange("marginRight", old, right);        
    }
    
    private void setMarginTop(int top) {
        Integer old = this.top;
        this.top = top;
        firePropertyChange("marginTop", old, top);        
    }
    
    /**
     * The argument order is left, top, right, bottom, which differs from the field order top,
     * left, bottom, right.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        setMarginLeft(left);
        setMarginTop(top);
        setMarginRight(right);
        setMarginBottom(bottom);
    }
}
