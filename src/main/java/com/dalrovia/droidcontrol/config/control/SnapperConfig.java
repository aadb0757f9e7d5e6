/*
 * Configures a snapper control with one action list for the positive direction and one for the
 * negative, an icon choice and a send interval. It exposes no variables, so isStateful and
 * isSceneCapable both return false. SnapperSwitchConfig chains into its constructors. accept
 * routes visitors to visitSnapper.
 */
package com.dalrovia.droidcontrol.config.control;

import app.profile.model.ActionList;
import app.profile.model.LocalizedString;
import calc.expr.VariableExpr;

import java.util.Collections;
import java.util.Set;

public class SnapperConfig extends ControlConfig {

    /**
     * Default and bounds for the send interval. This class itself stores whatever int it is given,
     * so a value such as 50, below MIN, is kept unchanged.
     */
    public static final int DEFAULT_SNAPPER_SEND_INTERVAL = 200;
    public static final int MIN_SNAPPER_SEND_INTERVAL = 100;
    public static final int MAX_SNAPPER_SEND_INTERVAL = 1000;

    private ControlIcon sliderSymbols;

    private ActionList snapperPositiveSequence;

    private ActionList snapperNegativeSequence;

    private int snapperSendInterval;

    /**
     * Convenience constructor: SIGN icon, two fresh empty action lists and the default interval of
     * 200.
     */
    public SnapperConfig(String id, LocalizedString label) {
        this(
            id,
            label,
            ControlIcon.SIGN,
            ActionList.create(),
            ActionList.create(),
            DEFAULT_SNAPPER_SEND_INTERVAL);
    }

    public SnapperConfig(
            String id,
            LocalizedString label,
            ControlIcon sliderSymbols,
            ActionList positiveSequence,
            ActionList negativeSequence,
            int sendInterval) {
        super(id, label);
        this.sliderSymbols = sliderSymbols;
        // Null lists become empty ones, so both sequence getters are non-null after construction.
        this.snapperPositiveSequence = ControlConfig.protectNull(positiveSequence);
        this.snapperNegativeSequence = ControlConfig.protectNull(negativeSequence);
        this.snapperSendInterval = sendInterval;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visitSnapper(this);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SNAPPER;
    }

    @Override
    public Set<VariableExpr> getModifiableVariables() {
        return Collections.emptySet();
    }

    public ControlIcon getSliderSymbols() {
        return sliderSymbols;
    }

    public ActionList getSnapperNegativeSequence() {
        return snapperNegativeSequence;
    }

    public ActionList getSnapperPositiveSequence() {
        return snapperPositiveSequence;
    }

    public int getSnapperSendInterval() {
        return snapperSendInterval;
    }

    @Override
    public Set<VariableExpr> getVariables() {
        return Collections.emptySet();
    }

    public void setSliderSymbols(ControlIcon sliderSymbols) {
        this.sliderSymbols = sliderSymbols;
    }

    public void setSnapperNegativeSequence(ActionList snapperNegativeSequence) {
        this.snapperNegativeSequence = snapperNegativeSequence;
    }

    public void setSnapperPositiveSequence(ActionList snapperPositiveSequence) {
        this.snapperPositiveSequence = snapperPositiveSequence;
    }

    public void setSnapperSendInterval(int snapperSendInterval) {
        // The old value is boxed to Integer before the change is announced as
        // "snapperSendInterval"; the icon and list setters announce nothing.
        Integer oldSnapperSendInterval = this.snapperSendInterval;
        this.snapperSendInterval = snapperSendInterval;
        firePropertyChange("snapperSendInterval", oldSnapperSendInterval, snapperSendInterval);
    }

    @Override
    public String toString() {
        return "Slider " + super.toString();
    }

    /* package protected */ SnapperConfig(String id, SnapperConfig original) {
        // Package-level copy under a new id, used by SnapperSwitchConfig. The icon and interval
        // are copied directly. Each action list is rebuilt as a new list with the original's
        // entries, so adding to one config's list leaves the other untouched.
        super(id, original);
        sliderSymbols = original.sliderSymbols;
        snapperPositiveSequence = new ActionList();
        snapperPositiveSequence.addAll(original.snapperPositiveSequence);
        snapperNegativeSequence = new ActionList();
        snapperNegativeSequence.addAll(original.snapperNegativeSequence);
        snapperSendInterval = original.snapperSendInterval;
    }
}
