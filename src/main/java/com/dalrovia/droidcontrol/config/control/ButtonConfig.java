package com.dalrovia.droidcontrol.config.control;

import app.profile.model.ActionList;
import app.profile.model.LocalizedString;

/**
 * Configuration for a simple button.
 */
public class ButtonConfig extends StatelessControlConfig {

    private ActionList buttonDownSequence;
    private ActionList buttonUpSequence;

    /**
     * Constructs a new button config.
     * @param uuid the UUID
     * @param label the label
     * @param buttonUpSequence the up button action sequence
     * @param buttonDownSequence the down button action sequence
     */
    public ButtonConfig(final String uuid, final LocalizedString label,
            final ActionList buttonUpSequence, final ActionList buttonDownSequence) {
        super(uuid, label);
        // Parameter order is up then down, the reverse of the field order. Swapping them swaps the
        // button's actions.
        this.buttonUpSequence = protectNull(buttonUpSequence);
        this.buttonDownSequence = protectNull(buttonDownSequence);
    }

    @Override
    public <V> V accept(final ControlVisitor<V> visitor) {
        // MediaButtonConfig overrides this, so media buttons go to visitMediaButton instead.
        return visitor.visitButton(this);
    }

    /**
     * Returns the buttonDownSequence.
     *
     * @return The buttonDownSequence.
     */
    public ActionList getButtonDownSequence() {
        return this.buttonDownSequence;
    }

    /**
     * Returns the buttonUpSequence.
     *
     * @return The buttonUpSequence.
     */
    public ActionList getButtonUpSequence() {
        return this.buttonUpSequence;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public ControlType getControlType() {
        return ControlType.BUTTON;
    }

    /**
     * Sets the buttonDownSequence.
     * @param buttonDownSequence a new value for buttonDownSequence
     *
     */
    public void setButtonDownSequence(final ActionList buttonDownSequence) {
        // No null guard and no change event. The copy constructor adds from this list, so it must
        // not be null.
        this.buttonDownSequence = buttonDownSequence;
    }

    /**
     * Sets the buttonUpSequence.
     * @param buttonUpSequence a new value for buttonUpSequence
     *
     */
    public void setButtonUpSequence(final ActionList buttonUpSequence) {
        this.buttonUpSequence = buttonUpSequence;
    }

    @Override
    public String toString() {
        return "Button " + super.toString();
    }

    /**
     * Constructs a new button config using the given one as prototype.
     * @param uuid the UUID
     * @param o the config to copy
     */
    public ButtonConfig(final String uuid, final ButtonConfig o) {
        // New ActionList objects are filled from o's lists, so the copy's lists are separate from
        // o's.
        super(uuid, o);
        this.buttonDownSequence = new ActionList();
        this.buttonDownSequence.addAll(o.buttonDownSequence);
        this.buttonUpSequence = new ActionList();
        this.buttonUpSequence.addAll(o.buttonUpSequence);
    }
}
