package com.dalrovia.droidcontrol.config.control;

import app.profile.model.LocalizedString;

/**
 * Configuration object for a label element.
 */
public class LabelConfig extends StatelessControlConfig {

    /**
     * Constructs a new label config.
     * @param uuid the UUID
     * @param label the label
     */
    public LabelConfig(final String uuid, final LocalizedString label) {
        // A label has no actions. All its state lives in the base class.
        super(uuid, label);
    }

    @Override
    public <V> V accept(final ControlVisitor<V> visitor) {
        return visitor.visitLabel(this);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public ControlType getControlType() {
        return ControlType.LABEL;
    }

    @Override
    public String toString() {
        return "Label " + super.toString();
    }

    /**
     * Constructs a new label config using the given one as prototype.
     * @param uuid the UUID
     * @param o the config to copy
     */
    public LabelConfig(final String uuid, final LabelConfig o) {
        // There is nothing beyond the base state to copy, so this only passes the new UUID and o
        // up.
        super(uuid, o);
    }
}
