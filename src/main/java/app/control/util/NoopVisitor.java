/*
 * Layout visitor whose controls produce nothing; all other node handling comes from its base
 * class.
 */
package app.control.util;

import app.layout.model.AbstractLayoutVisitor;
import app.layout.model.ControlComponent;

final class NoopVisitor extends AbstractLayoutVisitor<Void> {

    @Override
    public Void visitControl(ControlComponent control) {
        return null;
    }
}
