/*
 * Builds the ControlState for a control config by double dispatch: createState passes a single
 * visitor to the config's accept, and the visitor's method for that config type does the work. Six
 * config types (RGB, slider, slider switch, snapper switch, switch and value display) are handed
 * to their control's Companion.create along with the factory's realm. The nine others throw
 * IllegalArgumentException. A null result from accept is turned into a NullPointerException before
 * the cast to ControlState.
 */
package app.control.binding;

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
import com.dalrovia.droidcontrol.proto.Realm;

import java.util.Objects;

public final class ControlStateFactory {
    /**
     * Shared by every state this factory creates; each supported visit method passes it to
     * Companion.create.
     */
    private final Realm realm;
    /**
     * Created once per factory and reused by every createState call; it has no fields, so nothing
     * carries over between calls.
     */
    private final ControlVisitor visitor;

    public ControlStateFactory(Realm realm) {
        super();
        this.realm = realm;
        // Only controls with bindable state are supported; all others are rejected.
        this.visitor = (ControlVisitor)(new ControlVisitor() {
            // Overloaded per config type; each overload throws IllegalArgumentException, so the
            // Void return type is never used.
            public Void unsupported(BlindsConfig config) {
                throw new IllegalArgumentException();
            }

            public Void unsupported(ButtonConfig config) {
                throw new IllegalArgumentException();
            }

            public Void unsupported(LabelConfig config) {
                throw new IllegalArgumentException();
            }

            public Void unsupported(MediaButtonConfig config) {
                throw new IllegalArgumentException();
            }

            public Void unsupported(SceneButtonConfig config) {
                throw new IllegalArgumentException();
            }

            public Void unsupported(SipCallConfig config) {
                throw new IllegalArgumentException();
            }

            public Void unsupported(SnapperConfig config) {
                throw new IllegalArgumentException();
            }

            public Void unsupported(SqueezeBoxRemoteConfig config) {

                throw new IllegalArgumentException();
            }

            public Void unsupported(WebcamViewerConfig config) {
                throw new IllegalArgumentException();
            }

            @Override
            public Object visitSceneButton(SceneButtonConfig config) {
                // unsupported always throws, so the throw null after it is never reached; it only
                // ends the method without a return value.
                unsupported(config);
                throw null;
            }

            @Override
            public Object visitButton(ButtonConfig config) {
                unsupported(config);
                throw null;
            }

            @Override
            public Object visitLabel(LabelConfig config) {
                unsupported(config);
                throw null;
            }

            @Override
            public Object visitSqueezeBoxRemote(SqueezeBoxRemoteConfig config) {
                unsupported(config);
                throw null;
            }

            @Override
            public Object visitSipCall(SipCallConfig config) {
                unsupported(config);
                throw null;
            }

            @Override
            public Object visitSnapper(SnapperConfig config) {
                unsupported(config);
                throw null;
            }

            @Override
            public Object visitBlinds(BlindsConfig config) {
                unsupported(config);
                throw null;
            }

            @Override
            public Object visitWebcamViewer(WebcamViewerConfig config) {
                unsupported(config);
                throw null;
            }

            @Override
            public Object visitMediaButton(MediaButtonConfig config) {
                unsupported(config);
                throw null;
            }

            @Override
            public RgbSwitchControl visitRgb(RgbConfig config) {
                // The visitor holds no realm of its own and reads it through
                // ControlStateFactory.this, the enclosing factory.
                return RgbSwitchControl.Companion.create(ControlStateFactory.this.realm, config);
            }

            @Override
            public SliderControl visitSlider(SliderConfig config) {
                return SliderControl.Companion.create(ControlStateFactory.this.realm, config);
            }

            @Override
            public SliderSwitchControl visitSliderSwitch(SliderSwitchConfig config) {
                return SliderSwitchControl.Companion.create(ControlStateFactory.this.realm, config);
            }

            @Override
            public SnapperSwitchControl visitSnapperSwitch(SnapperSwitchConfig config) {
                return SnapperSwitchControl.Companion.create(ControlStateFactory.this.realm, config);
            }

            @Override
            public SwitchControl visitSwitch(SwitchConfig config) {
                return SwitchControl.Companion.create(ControlStateFactory.this.realm, config);
            }

            @Override
            public ValueDisplayControl visitValueDisplay(ValueDisplayConfig config) {
                return ValueDisplayControl.Companion.create(ControlStateFactory.this.realm, config);
            }
        });
    }

    /**
     * Example: a SwitchConfig reaches visitSwitch and yields SwitchControl.Companion.create(realm,
     * config), while a LabelConfig reaches visitLabel and throws.
     */
    public final ControlState<?> createState(ControlConfig controlConfig) {
        // The visitor methods return Object, so the result is checked and cast here; an
        // unsupported config throws IllegalArgumentException from inside accept before this point.
        Object state = controlConfig.accept((ControlVisitor)this.visitor);
        // Guards the cast below: if accept returns null, the caller gets a NullPointerException
        // here rather than a null state.
        Objects.requireNonNull(state);
        return (ControlState<?>)state;
    }
}
