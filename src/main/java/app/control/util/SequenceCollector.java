/*
 * Visits one control configuration and passes each of its action sequences to addSequence, which
 * subclasses implement. It is the counterpart of ExpressionCollector: here the buttons, blinds and
 * snappers that act through sequences are covered. Labels, scene buttons, SIP calls, value
 * displays, webcam viewers and squeeze box remotes pass nothing. Getter results are handed over
 * unchecked, so what reaches addSequence for an unset slot depends on what the getter returns.
 */
package app.control.util;

import app.profile.model.ActionList;
import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlVisitor;
import com.dalrovia.droidcontrol.config.control.LabelConfig;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;
import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.config.control.SceneButtonConfig;
import com.dalrovia.droidcontrol.config.control.SipCallConfig;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SnapperConfig;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SqueezeBoxRemoteConfig;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.config.control.WebcamViewerConfig;

abstract class SequenceCollector {

    /**
     * Called once per sequence slot, in the order listed for the control type.
     */
    protected abstract void addSequence(ActionList sequence);

    private final ControlVisitor<Void> visitor = new ControlVisitor<Void>() {

        @Override
        public Void visitBlinds(BlindsConfig c) {
            // Blinds yield four sequences, in this order: down click, down long press, up click,
            // up long press.
            addSequence(c.getDownClickSequence());
            addSequence(c.getDownLongPressSequence());
            addSequence(c.getUpClickSequence());
            addSequence(c.getUpLongPressSequence());
            return null;
        }

        @Override
        public Void visitButton(ButtonConfig c) {
            addSequence(c.getButtonDownSequence());
            addSequence(c.getButtonUpSequence());
            return null;
        }

        @Override
        public Void visitLabel(LabelConfig c) {
            return null;
        }

        @Override
        public Void visitMediaButton(MediaButtonConfig c) {
            addSequence(c.getButtonDownSequence());
            addSequence(c.getButtonUpSequence());
            return null;
        }

        @Override
        public Void visitRgb(RgbConfig c) {
            // RGB controls report one colour sequence and one switch sequence, whereas
            // ExpressionCollector reads separate red, green and blue expressions.
            addSequence(c.getRgbSequence());
            addSequence(c.getSwitchSequence());
            return null;
        }

        @Override
        public Void visitSceneButton(SceneButtonConfig config) {
            return null;
        }

        @Override
        public Void visitSliderSwitch(SliderSwitchConfig c) {
            // Slider switches add the switch sequence after the slider one; plain sliders add only
            // the slider sequence.
            addSequence(c.getSliderSequence());
            addSequence(c.getSwitchSequence());
            return null;
        }

        @Override
        public Void visitSlider(SliderConfig c) {
            addSequence(c.getSliderSequence());
            return null;
        }

        @Override
        public Void visitSnapperSwitch(SnapperSwitchConfig c) {
            // Snapper switches add the switch sequence after the two snapper sequences that plain
            // snappers also have.
            addSequence(c.getSnapperPositiveSequence());
            addSequence(c.getSnapperNegativeSequence());
            addSequence(c.getSwitchSequence());
            return null;
        }

        @Override
        public Void visitSnapper(SnapperConfig c) {
            addSequence(c.getSnapperPositiveSequence());
            addSequence(c.getSnapperNegativeSequence());
            return null;
        }

        @Override
        public Void visitSqueezeBoxRemote(SqueezeBoxRemoteConfig c) {
            return null;
        }

        @Override
        public Void visitSwitch(SwitchConfig c) {
            addSequence(c.getSwitchSequence());
            return null;
        }

        @Override
        public Void visitSipCall(SipCallConfig c) {
            return null;
        }

        @Override
        public Void visitValueDisplay(ValueDisplayConfig c) {
            return null;
        }

        @Override
        public Void visitWebcamViewer(WebcamViewerConfig config) {
            return null;
        }
    };

    /**
     * Dispatches through the control's accept method, so the overload for its concrete type runs.
     * The collector keeps no per-control state, so one instance can be reused for many controls.
     */
    public void collect(ControlConfig config) {
        config.accept(visitor);
    }
}
