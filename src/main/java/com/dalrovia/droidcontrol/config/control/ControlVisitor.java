/*
 * Double dispatch over the control configs. Each config's accept calls the one visit method for
 * its own class and returns that result. Subclasses such as SliderSwitchConfig override accept, so
 * they reach visitSliderSwitch rather than their parent's method.
 */
package com.dalrovia.droidcontrol.config.control;

public interface ControlVisitor<V> {

    V visitBlinds(BlindsConfig config);

    V visitButton(ButtonConfig config);

    V visitLabel(LabelConfig config);

    V visitMediaButton(MediaButtonConfig config);

    V visitRgb(RgbConfig config);

    V visitSceneButton(SceneButtonConfig config);

    V visitSipCall(final SipCallConfig config);

    V visitSlider(SliderConfig config);

    V visitSliderSwitch(SliderSwitchConfig config);

    V visitSnapper(SnapperConfig config);

    V visitSnapperSwitch(SnapperSwitchConfig config);

    V visitSqueezeBoxRemote(SqueezeBoxRemoteConfig config);

    V visitSwitch(SwitchConfig config);

    V visitValueDisplay(ValueDisplayConfig config);

    V visitWebcamViewer(WebcamViewerConfig config);
}
