package com.dalrovia.droidcontrol.config.control;

import app.profile.model.ActionList;
import app.profile.model.LocalizedString;
import calc.expr.Expr;
import calc.expr.VariableExpr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Configuration for a RGB control element.
 */
public class RgbConfig extends ControlConfig {

    public static final VariableExpr VAR_RED_VALUE = var("red");
    public static final VariableExpr VAR_GREEN_VALUE = var("green");
    public static final VariableExpr VAR_BLUE_VALUE = var("blue");
    public static final VariableExpr VAR_SWITCH_VALUE = var("switch");
    /**
     * One unmodifiable set shared by all instances. getVariables and getModifiableVariables both
     * return it, so callers must not try to modify it.
     */
    public static final Set<VariableExpr> VARIABLES = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(VAR_RED_VALUE, VAR_GREEN_VALUE,
                    VAR_BLUE_VALUE, VAR_SWITCH_VALUE)));

    /**
     * Not applied anywhere here. Callers pass the interval to the constructor themselves.
     */
    public static final int DEFAULT_SLIDER_SEND_INTERVAL = 200;

    private ActionList rgbSequence;
    private Expr redExpression;
    private Expr greenExpression;
    private Expr blueExpression;
    /**
     * 0 means send only on release. There is no range check, so negative values are stored as
     * given.
     */
    private int sliderSendInterval;
    private ActionList switchSequence;
    private Expr switchExpression;
    private boolean showColorIndicator;
    private boolean showColorPresets;

    /**
     * Constructs a new RGB config.
     * @param uuid the UUID
     * @param label the label
     * @param rgbSequence the rgb action sequence
     * @param redExpression the expression for the red value
     * @param greenExpression the expression for the green value
     * @param blueExpression the expression for the blue value
     * @param sliderSendInterval the interval between sending slider updates (0 to only send on release)
     * @param switchSequence the switch action sequence
     * @param switchExpression the switch expression
     * @param showColorIndicator true if the color indicator should be displayed
     * @param showColorPresets true if the color presets should be shown
     */
    public RgbConfig(final String uuid, final LocalizedString label,
            final ActionList rgbSequence,
            final Expr redExpression, final Expr greenExpression,
            final Expr blueExpression, final int sliderSendInterval,
            final ActionList switchSequence,
            final Expr switchExpression,
            final boolean showColorIndicator,
            final boolean showColorPresets) {
        super(uuid, label);
        // Sequences and expressions go through protectNull. The copy constructor calls addAll and
        // copy() on them, so they must not be null.
        this.rgbSequence = protectNull(rgbSequence);
        this.redExpression = protectNull(redExpression);
        this.greenExpression = protectNull(greenExpression);
        this.blueExpression = protectNull(blueExpression);
        this.sliderSendInterval = sliderSendInterval;
        this.switchSequence = protectNull(switchSequence);
        this.switchExpression = protectNull(switchExpression);
        this.showColorIndicator = showColorIndicator;
        this.showColorPresets = showColorPresets;
    }

    @Override
    public <V> V accept(final ControlVisitor<V> visitor) {
        return visitor.visitRgb(this);
    }

    /**
     * Returns the blueExpression.
     * @return The blueExpression.
     */
    public Expr getBlueExpression() {
        return this.blueExpression;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.RGB;
    }

    /**
     * Returns the greenExpression.
     * @return The greenExpression.
     */
    public Expr getGreenExpression() {
        return this.greenExpression;
    }

    @Override
    public Set<VariableExpr> getModifiableVariables() {
        // Same set as getVariables: every variable this control exposes can also be modified.
        return VARIABLES;
    }

    /**
     * Returns the redExpression.
     * @return The redExpression.
     */
    public Expr getRedExpression() {
        return this.redExpression;
    }

    /**
     * Returns the rgbSequence.
     * @return The rgbSequence.
     */
    public ActionList getRgbSequence() {
        return this.rgbSequence;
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
     * Returns the switchExpression.
     * @return The switchExpression.
     */
    public Expr getSwitchExpression() {
        return this.switchExpression;
    }

    /**
     * Returns the switchSequence.
     * @return The switchSequence.
     */
    public ActionList getSwitchSequence() {
        return this.switchSequence;
    }

    @Override
    public Set<VariableExpr> getVariables() {
        return VARIABLES;
    }

    /**
     * Returns true if the control has switch actions.
     * @return true if switch actions are present
     */
    public boolean hasSwitch() {
        // switchSequence must be non-null here. setSwitchSequence does not substitute an empty
        // list.
        return !this.switchSequence.isEmpty();
    }

    /**
     * Returns the showColorIndicator.
     * @return The showColorIndicator.
     */
    public boolean isShowColorIndicator() {
        return this.showColorIndicator;
    }

    /**
     * Returns the showColorPresets.
     * @return The showColorPresets.
     */
    public boolean isShowColorPresets() {
        return this.showColorPresets;
    }

    public boolean isSliderSendOnReleaseOnly() {
        // Only exactly 0 counts. 200 gives periodic sends, and -1 is not treated as release-only.
        return this.sliderSendInterval == 0;
    }

    /**
     * Sets the blueExpression.
     * @param blueExpression a new value for blueExpression
     */
    public void setBlueExpression(final Expr blueExpression) {
        final Expr previousBlueExpression = this.blueExpression;
        this.blueExpression = blueExpression;
        firePropertyChange("blueExpression", previousBlueExpression, blueExpression);
    }

    /**
     * Sets the greenExpression.
     * @param greenExpression a new value for greenExpression
     *
     */
    public void setGreenExpression(final Expr greenExpression) {
        final Expr previousGreenExpression = this.greenExpression;
        this.greenExpression = greenExpression;
        firePropertyChange("greenExpression", previousGreenExpression, greenExpression);
    }

    /**
     * Sets the redExpression.
     * @param redExpression a new value for redExpression
     *
     */
    public void setRedExpression(final Expr redExpression) {
        final Expr previousRedExpression = this.redExpression;
        this.redExpression = redExpression;
        firePropertyChange("redExpression", previousRedExpression, redExpression);
    }

    /**
     * Sets the rgbSequence.
     * @param rgbSequence a new value for rgbSequence
     *
     */
    public void setRgbSequence(final ActionList rgbSequence) {
        // No null guard and no change event. Only the expression setters notify listeners.
        this.rgbSequence = rgbSequence;
    }

    /**
     * Sets the showColorIndicator.
     * @param showColorIndicator true if the color indicator should be displayed
     *
     */
    public void setShowColorIndicator(final boolean showColorIndicator) {
        // Display flags fire no property change, unlike the expression setters.
        this.showColorIndicator = showColorIndicator;
    }

    /**
     * Sets the showColorPresets.
     * @param showColorPresets true if the color presets should be shown
     *
     */
    public void setShowColorPresets(final boolean showColorPresets) {
        this.showColorPresets = showColorPresets;
    }

    /**
     * Sets the sliderSendInterval.
     * @param interval the interval between sending slider updates
     *
     */
    public void setSliderSendInterval(final int interval) {
        // Fires no property change, unlike SliderConfig.setSliderSendInterval.
        this.sliderSendInterval = interval;
    }

    /**
     * Sets the switchExpression.
     * @param switchExpression a new value for switchExpression
     */
    public void setSwitchExpression(final Expr switchExpression) {
        final Expr previousSwitchExpression = this.switchExpression;
        this.switchExpression = switchExpression;
        firePropertyChange("switchExpression", previousSwitchExpression, switchExpression);
    }

    /**
     * Sets the switchSequence.
     * @param switchSequence a new value for switchSequence
     *
     */
    public void setSwitchSequence(final ActionList switchSequence) {
        this.switchSequence = switchSequence;
    }

    @Override
    public String toString() {
        return "RGB " + super.toString();
    }

    /**
     * Constructs a new RGB config using the given one as prototype.
     * @param uuid the UUID
     * @param o the config to copy
     */
    public RgbConfig(final String uuid, final RgbConfig o) {
        // Copies o under a new UUID. Sequences become new ActionList objects, expressions come
        // from copy(), and the int and flags are copied by value.
        super(uuid, o);
        this.rgbSequence = new ActionList();
        this.rgbSequence.addAll(o.rgbSequence);
        // copy() is called on each expression, so o must hold non-null expressions.
        this.redExpression = o.redExpression.copy();
        this.greenExpression = o.greenExpression.copy();
        this.blueExpression = o.blueExpression.copy();
        this.sliderSendInterval = o.sliderSendInterval;
        this.switchSequence = new ActionList();
        this.switchSequence.addAll(o.switchSequence);
        this.switchExpression = o.switchExpression.copy();
        this.showColorIndicator = o.showColorIndicator;
        this.showColorPresets = o.showColorPresets;
    }

}
