/*
 * Lists the kinds of rule action and ties each kind to the serializer that reads and writes it.
 * Every constant overrides getSerializer to return the instance from its serializer's
 * Companion.getInstance(). A caller that holds only an ActionType can therefore turn JSON into the
 * matching Action subclass or back. Each constant also passes a label string resource and an icon
 * drawable resource to the constructor.
 */
package app.control.action;

import com.dalrovia.aycontrol.scheduler.R;


public enum ActionType {
    SET_SWITCH(R.string.setSwitch, R.drawable.setSwitch) {
        @Override
        public ActionSerializer<SetSwitchAction> getSerializer() {
            return SetSwitchCodec.Companion.getInstance();
        }
    },
    SET_SLIDER(R.string.setSlider, R.drawable.setSlider) {
        @Override
        public ActionSerializer<SetSliderAction> getSerializer() {
            return SetSliderCodec.Companion.getInstance();
        }
    },
    PUSH_BUTTON(R.string.pushButton, R.drawable.pushButton) {
        @Override
        public ActionSerializer<PushButtonAction> getSerializer() {
            return PushButtonSerializer.Companion.getInstance();
        }
    },
    PUSH_BLINDS(R.string.pushBlinds, R.drawable.pushBlinds) {
        @Override
        public ActionSerializer<PushBlindsAction> getSerializer() {
            return PushBlindsSerializer.Companion.getInstance();
        }
    },
    WAIT(R.string.wait, R.drawable.wait) {
        @Override
        public ActionSerializer<WaitAction> getSerializer() {
            return WaitCodec.Companion.getInstance();
        }
    },
    NOTIFICATION(R.string.notification, R.drawable.notification) {
        @Override
        public ActionSerializer<NotifyAction> getSerializer() {
            return NotificationActionSerializer.Companion.getInstance();
        }
    },
    SET_PROFILE_VARIABLE(R.string.setProfileVariable, R.drawable.setProfileVariable) {
        @Override
        public ActionSerializer<SetProfileVariableAction> getSerializer() {
            return SetProfileVariableSerializer.Companion.getInstance();
        }
    },
    SAVE_TIMESTAMP(R.string.saveTimestamp, R.drawable.saveTimestamp) {
        @Override
        public ActionSerializer<SaveTimestampAction> getSerializer() {
            return SaveTimestampSerializer.Companion.getInstance();
        }
    },
    CLEAR_TIMESTAMP(R.string.clearTimestamp, R.drawable.clearTimestamp) {
        @Override
        public ActionSerializer<ClearTimestampAction> getSerializer() {
            return ClearTimestampSerializer.Companion.getInstance();
        }
    };

    // the resource ids are accepted but not stored
    ActionType(int labelRes, int iconRes) {
    }

    /**
     * The wildcard return type leaves the concrete action class to the caller. Because the method
     * is abstract, every new constant must name its serializer or the enum will not compile.
     */
    public abstract ActionSerializer<?> getSerializer();
}
