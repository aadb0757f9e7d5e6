/*
 * Leaf of the layout tree that wraps one control configuration. Visitors reach it through
 * visitControl, and its string form is the name of the control's type.
 */
package app.layout.model;

import app.profile.model.LocalizedString;

import com.dalrovia.droidcontrol.config.control.ControlConfig;

public class ControlComponent extends LayoutComponent {
    
    private final ControlConfig control;
    
    public ControlComponent(ControlConfig control, LocalizedString caption) {
        this.control = control;
    }

    @Override
    public <V> V accept(LayoutVisitor<V> lv) {
        return lv.visitControl(this);
    }

    public ControlConfig getControl() {
        return control;
    }
    
    @Override
    public String toString() {
        return control.getControlType().name();
    }
}
