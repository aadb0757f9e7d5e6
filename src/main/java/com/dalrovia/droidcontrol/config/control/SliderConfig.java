package com.dalrovia.droidcontrol.config.control;

import app.profile.model.ActionList;
import app.profile.model.LocalizedString;
import calc.expr.Expr;
import calc.expr.VariableExpr;

import java.util.Collections;
import java.util.Set;

/**
 * Configuration object for a slider element.
 */
public class SliderConfig extends ControlConfig {

    public static final VariableExpr VAR_SLIDER_VALUE = var("slider");

    /**
     * A single immutable set shared by getVariables and getModifiableVariables. The slider
     * variable is both read and written.
     */
    public static final Set<VariableExpr> VARIABLES = Collections.singleton(VAR_SLIDER_VALUE);

    public static final int DEFAULT_SLIDER_SEND_INTERVAL = 200;
    /**
     * Upper bound for the interval. Neither the constructor nor the setter enforces it or the
     * default.
     */
    public static final int MAX_SLIDER_SEND_INTERVAL = 1000;

    private ControlIcon sliderSymbols;
    private ActionList sliderSequence;
    private Expr sliderExpression;
    /**
     * 0 means send only on release. Other values are the interval between updates.
     */
    private int sliderSendInterval;

    /**
     * Constructs a new slider config.
     * @param uuid the UUID
     * @param label the label
     * @param sliderSymbols symbols for the slider
     * @param sliderSequence the slider action sequence
     * @param sliderExpression expression to compute the state of the slider
     * @param sliderSendInterval the interval between sending slider updates
     * (use 0 to only send on release)
     */
    public SliderConfig(final String uuid, final LocalizedString label,
            final ControlIcon sliderSymbols, final ActionList sliderSequence,
            final Expr sliderExpression, final int sliderSendInterval) {
        super(uuid, label);
        this.sliderSymbols = sliderSymbols;
        this.sliderSequence = protectNull(sliderSequence);
        // The copy constructor calls addAll and copy() on these two, so they must not be null.
        this.sliderExpression = protectNull(sliderExpression);
        this.sliderSendInterval = sliderSendInterval;
    }

    @Override
    public <V> V accept(final ControlVisitor<V> visitor) {
        return visitor.visitSlider(this);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SLIDER;
    }

    @Override
    public Set<VariableExpr> getModifiableVariables() {
        return VARIABLES;
    }

    /**
     * Returns the sliderExpression.
     * @return The sliderExpression.
     */
    public Expr getSliderExpression() {
        return this.sliderExpression;
    }

    /**
     * Returns the sliderSendInterval.
     *
     * @return The sliderSendInterval.
     */
    public int getSliderSendInterval() {
        return this.sliderSendInterval;
    }

    /**
     * Returns the sliderSequence.
     * @return The sliderSequence.
     */
    public ActionList getSliderSequence() {
        return this.sliderSequence;
    }

    /**
     * Returns the sliderSymbols.
     * @return The sliderSymbols.
     */
    public ControlIcon getSliderSymbols() {
        return this.sliderSymbols;
    }

    @Override
    public Set<VariableExpr> getVariables() {
        return VARIABLES;
    }

    public boolean isSliderSendOnReleaseOnly() {
        // Only exactly 0 counts, so a negative interval still reports false.
        return this.sliderSendInterval == 0;
    }

    /**
     * Sets the sliderExpression.
     * @param sliderExpression a new value for sliderExpression
     *
     */
    public void setSliderExpression(final Expr sliderExpression) {
        final Expr previousSliderExpression = this.sliderExpression;
        this.sliderExpression = sliderExpression;
        firePropertyChange("sliderExpression", previousSliderExpression, sliderExpression);
    }

    /**
     * Sets the sliderSendInterval.
     * @param interval the interval between sending slider updates
     *
     */
    public void setSliderSendInterval(final int interval) {
        // Fires with old and new values. Changing 200 to 0 reports (200, 0) and switches to
        // send-on-release.
        final Integer previousSendInterval = this.sliderSendInterval;
        this.sliderSendInterval = interval;
        firePropertyChange("sliderSendInterval", previousSendInterval, interval);
    }

    /**
     * Sets the sliderSequence.
     * @param sliderSequence a new value for sliderSequence
     *
     */
    public void setSliderSequence(final ActionList sliderSequence) {
        // No null guard and no change event, unlike the expression and interval setters.
        this.sliderSequence = sliderSequence;
    }

    /**
     * Sets the sliderSymbols.
     * @param sliderSymbols symbols for the slider
     */
    public void setSliderSymbols(final ControlIcon sliderSymbols) {
        this.sliderSymbols = sliderSymbols;
    }

    @Override
    public String toString() {
        return "Slider " + super.toString();
    }

    /**
     * Constructs a new slider config using the given one as prototype.
     * @param uuid the UUID
     * @param o the config to copy
     */
    public SliderConfig(final String uuid, final SliderConfig o) {
        super(uuid, o);
        // Symbols are shared with o. The sequence is a new ActionList filled from o's, and the
        // expression comes from copy().
        this.sliderSymbols = o.sliderSymbols;
        this.sliderSequence = new ActionList();
        this.sliderSequence.addAll(o.sliderSequence);
        this.sliderExpression = o.sliderExpression.copy();
        this.sliderSendInterval = o.sliderSendInterval;
    }

}
