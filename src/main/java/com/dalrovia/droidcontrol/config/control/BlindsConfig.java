package com.dalrovia.droidcontrol.config.control;

import app.profile.model.ActionList;
import app.profile.model.LocalizedString;

/**
 * Configuration for a blinds control.
 */
public class BlindsConfig extends StatelessControlConfig {

    /**
     * Flag only. Nothing in this class switches between the labels based on it.
     */
    private boolean useSingleLabel;
    private ControlIcon symbols;
    private LocalizedString downLabel;
    private ActionList downClickSequence;
    private ActionList downLongPressSequence;
    private LocalizedString upLabel;
    private ActionList upClickSequence;
    private ActionList upLongPressSequence;

    /**
     * Constructs a new blinds config.
     * @param uuid the UUID
     * @param label the label
     * @param useSingleLabel true if the same label for up and down should be used
     * @param symbols the symbols to use
     * @param downLabel the label for down
     * @param downClickSequence the action sequence when the down button is clicked
     * @param downLongPressSequence the action sequence when the down button is long pressed
     * @param upLabel the label for the up button
     * @param upClickSequence the action sequence when the up button is clicked
     * @param upLongPressSequence the action sequence when the up button is long pressed
     */
    public BlindsConfig(final String uuid, final LocalizedString label,
            final boolean useSingleLabel,
            final ControlIcon symbols,
            final LocalizedString downLabel,
            final ActionList downClickSequence,
            final ActionList downLongPressSequence,
            final LocalizedString upLabel,
            final ActionList upClickSequence,
            final ActionList upLongPressSequence) {
        super(uuid, label);
        this.useSingleLabel = useSingleLabel;
        this.symbols = symbols;
        this.downLabel = downLabel;
        // The four action lists go through protectNull. The copy constructor adds from each of
        // them, so they must not be null.
        this.downClickSequence = protectNull(downClickSequence);
        this.downLongPressSequence = protectNull(downLongPressSequence);
        this.upLabel = upLabel;
        this.upClickSequence = protectNull(upClickSequence);
        this.upLongPressSequence = protectNull(upLongPressSequence);
    }

    @Override
    public <V> V accept(final ControlVisitor<V> visitor) {
        // Dispatches to the blinds handler, so visitors need no type checks.
        return visitor.visitBlinds(this);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public ControlType getControlType() {
        return ControlType.BLINDS;
    }

    /**
     * Returns the downClickSequence.
     *
     * @return The downClickSequence.
     */
    public ActionList getDownClickSequence() {
        return this.downClickSequence;
    }

    /**
     * Returns the downLabel.
     *
     * @return The downLabel.
     */
    public LocalizedString getDownLabel() {
        return this.downLabel;
    }

    /**
     * Returns the downLongPressSequence.
     *
     * @return The downLongPressSequence.
     */
    public ActionList getDownLongPressSequence() {
        return this.downLongPressSequence;
    }
    /**
     * Returns the symbols.
     *
     * @return The symbols.
     */
    public ControlIcon getSymbols() {
        return this.symbols;
    }

    /**
     * Returns the upClickSequence.
     *
     * @return The upClickSequence.
     */
    public ActionList getUpClickSequence() {
        return this.upClickSequence;
    }

    /**
     * Returns the upLabel.
     *
     * @return The upLabel.
     */
    public LocalizedString getUpLabel() {
        return this.upLabel;
    }

    /**
     * Returns the upLongPressSequence.
     *
     * @return The upLongPressSequence.
     */
    public ActionList getUpLongPressSequence() {
        return this.upLongPressSequence;
    }

    /**
     *
     * @return true if the same label for up and down should be used
     */
    public boolean isUseSingleLabel() {
        return this.useSingleLabel;
    }

    /**
     * Sets the downClickSequence.
     * @param downClickSequence a new value for downClickSequence
     *
     */
    public void setDownClickSequence(final ActionList downClickSequence) {
        // Stores the value as given, with no null guard and no change event. Pass an empty list,
        // not null, because the copy constructor adds from it.
        this.downClickSequence = downClickSequence;
    }

    /**
     * Sets the downLabel.
     * @param downLabel a new value for downLabel
     *
     */
    public void setDownLabel(final LocalizedString downLabel) {
        // Only the label setters and setUseSingleLabel fire property changes. Listeners miss
        // sequence and symbol edits.
        final LocalizedString previousDownLabel = this.downLabel;
        this.downLabel = downLabel;
        firePropertyChange("downLabel", previousDownLabel, downLabel);
    }

    /**
     * Sets the downLongPressSequence.
     * @param downLongPressSequence a new value for downLongPressSequence
     *
     */
    public void setDownLongPressSequence(final ActionList downLongPressSequence) {
        this.downLongPressSequence = downLongPressSequence;
    }

    /**
     * Sets the symbols.
     * @param symbols the symbols to use
     *
     */
    public void setSymbols(final ControlIcon symbols) {
        // Like the sequence setters, this fires no property change.
        this.symbols = symbols;
    }

    /**
     * Sets the upClickSequence.
     * @param upClickSequence a new value for upClickSequence
     *
     */
    public void setUpClickSequence(final ActionList upClickSequence) {
        this.upClickSequence = upClickSequence;
    }

    /**
     * Sets the upLabel.
     * @param upLabel a new value for upLabel
     *
     */
    public void setUpLabel(final LocalizedString upLabel) {
        final LocalizedString previousUpLabel = this.upLabel;
        this.upLabel = upLabel;
        firePropertyChange("upLabel", previousUpLabel, upLabel);
    }

    /**
     * Sets the upLongPressSequence.
     * @param upLongPressSequence a new value for upLongPressSequence
     *
     */
    public void setUpLongPressSequence(final ActionList upLongPressSequence) {
        this.upLongPressSequence = upLongPressSequence;
    }

    /**
     * Sets the useSingleLabel.
     * @param useSingleLabel true if the same label for up and down should be used
     */
    public void setUseSingleLabel(final boolean useSingleLabel) {
        final Boolean previousUseSingleLabel = this.useSingleLabel;
        this.useSingleLabel = useSingleLabel;
        firePropertyChange("useSingleLabel", previousUseSingleLabel, useSingleLabel);
    }

    @Override
    public String toString() {
        return "Blinds " + super.toString();
    }

    /**
     * Constructs a new blinds config using the given one as prototype.
     * @param uuid The UUID.
     * @param o the config to copy
     */
    public BlindsConfig(final String uuid, final BlindsConfig o) {
        // Copies o field by field under a new UUID. The action lists are new ActionList objects,
        // so adding to or removing from the copy's lists leaves o's unchanged.
        super(uuid, o);
        this.useSingleLabel = o.useSingleLabel;
        // symbols is shared with o, not copied.
        this.symbols = o.symbols;
        // Labels are rebuilt through the LocalizedString constructor that takes another instance.
        this.downLabel = new LocalizedString(o.downLabel);
        this.downClickSequence = new ActionList();
        this.downClickSequence.addAll(o.downClickSequence);
        this.downLongPressSequence = new ActionList();
        this.downLongPressSequence.addAll(o.downLongPressSequence);
        this.upLabel = new LocalizedString(o.upLabel);
        this.upClickSequence = new ActionList();
        this.upClickSequence.addAll(o.upClickSequence);
        this.upLongPressSequence = new ActionList();
        this.upLongPressSequence.addAll(o.upLongPressSequence);
    }
}
