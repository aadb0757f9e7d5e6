/*
 * Visits one control configuration and passes each of its expressions to visitNode, which
 * subclasses implement to act on them. Only switches, value displays, RGB controls, sliders,
 * slider switches and snapper switches carry expressions here; every other control type is visited
 * and returns without calling visitNode. Getter results are passed unchecked, so each subclass
 * decides what a null expression means. Controls that act through action sequences are covered
 * separately by SequenceCollector.
 */
package app.control.util;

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

import calc.expr.Expr;

abstract class ExpressionCollector {

    /**
     * Called once per expression slot of the visited control, in the order the visitor lists them.
     */
    protected abstract void visitNode(Expr node);

    private final ControlVisitor<Void> visitor = new ControlVisitor<Void>() {

        @Override
        public Void visitSwitch(SwitchConfig c) {
            visitNode(c.getSwitchExpression());
            return null;
        }

        @Override
        public Void visitValueDisplay(ValueDisplayConfig c) {
            visitNode(c.getValueExpression());
            return null;
        }

        @Override
        public Void visitRgb(RgbConfig c) {
            // RGB controls yield four expressions: red, green and blue, then the switch
            // expression.
            visitNode(c.getRedExpression());
            visitNode(c.getGreenExpression());
            visitNode(c.getBlueExpression());
            visitNode(c.getSwitchExpression());
            return null;
        }

        @Override
        public Void visitSlider(SliderConfig c) {
            visitNode(c.getSliderExpression());
            return null;
        }

        @Override
        public Void visitSliderSwitch(SliderSwitchConfig c) {
            visitNode(c.getSliderExpression());
            visitNode(c.getSwitchExpression());
            return null;
        }

        @Override
        public Void visitSnapperSwitch(SnapperSwitchConfig c) {
            // Only the switch expression is read; snapper positions have no expression here.
            visitNode(c.getSwitchExpression());
            return null;
        }

        @Override
        public Void visitSqueezeBoxRemote(SqueezeBoxRemoteConfig c) {
            // Squeeze box remotes, webcam viewers, blinds, buttons, labels, media buttons, scene
            // buttons, SIP calls and snappers contribute no expressions.
            return null;
        }

        @Override
        public Void visitWebcamViewer(WebcamViewerConfig config) {
            return null;
        }

        @Override
        public Void visitBlinds(BlindsConfig c) {
            return null;
        }

        @Override
        public Void visitButton(ButtonConfig c) {
            return null;
        }

        @Override
        public Void visitLabel(LabelConfig c) {
            return null;
        }

        @Override
        public Void visitMediaButton(MediaButtonConfig c) {
            return null;
        }

        @Override
        public Void visitSceneButton(SceneButtonConfig config) {
            return null;
        }

        @Override
        public Void visitSipCall(SipCallConfig c) {
            return null;
        }

        @Override
        public Void visitSnapper(SnapperConfig c) {
            return null;
        }
    };

    /**
     * Dispatches through the control's accept method, so the visitor method for its concrete type
     * runs.
     */
    public void collect(ControlConfig config) {
        config.accept(visitor);
    }
}
