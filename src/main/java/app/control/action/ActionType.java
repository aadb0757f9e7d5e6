package app.control.action;

import com.dalrovia.util.ActionIcons;
import com.dalrovia.util.ActionLabels;

/**
 * Each constant returns the singleton serializer for its own action class. A new type needs both a
 * constant here and a serializer that passes that constant to its super constructor.
 */
public enum ActionType {
    SET_SWITCH(ActionLabels.setSwitch, ActionIcons.setSwitch) {
        @Override
        public ActionSerializer<SetSwitchAction> getSerializer() {
            return SetSwitchCodec.Companion.getInstance();
        }
    },
    SET_SLIDER(ActionLabels.setSlider, ActionIcons.setSlider) {
        @Override
        public ActionSerializer<SetSliderAction> getSerializer() {
            return SetSliderCodec.Companion.getInstance();
        }
    },
    PUSH_BUTTON(ActionLabels.pushButton, ActionIcons.pushButton) {
        @Override
        public ActionSerializer<PushButtonAction> getSerializer() {
            return PushButtonSerializer.Companion.getInstance();
        }
    },
    PUSH_BLINDS(ActionLabels.pushBlinds, ActionIcons.pushBlinds) {
        @Override
        public ActionSerializer<PushBlindsAction> getSerializer() {
            return PushBlindsSerializer.Companion.getInstance();
        }
    },
    WAIT(ActionLabels.wait, ActionIcons.wait) {
        @Override
        public ActionSerializer<WaitAction> getSerializer() {
            return WaitCodec.Companion.getInstance();
        }
    },
    NOTIFICATION(ActionLabels.notification, ActionIcons.notification) {
        @Override
        public ActionSerializer<NotifyAction> getSerializer() {
            return NotificationActionSerializer.Companion.getInstance();
        }
    },
    SET_PROFILE_VARIABLE(ActionLabels.setProfileVariable, ActionIcons.setProfileVariable) {
        @Override
        public ActionSerializer<SetProfileVariableAction> getSerializer() {
            return SetProfileVariableSerializer.Companion.getInstance();
        }
    },
    SAVE_TIMESTAMP(ActionLabels.saveTimestamp, ActionIcons.saveTimestamp) {
        @Override
        public ActionSerializer<SaveTimestampAction> getSerializer() {
            return SaveTimestampSerializer.Companion.getInstance();
        }
    },
    CLEAR_TIMESTAMP(ActionLabels.clearTimestamp, ActionIcons.clearTimestamp) {
        @Override
        public ActionSerializer<ClearTimestampAction> getSerializer() {
            return ClearTimestampSerializer.Companion.getInstance();
        }
    };

    // the resource ids are accepted but not stored
    ActionType(int labelRes, int iconRes) {
    }

    /**
     * The return type uses a wildcard, so callers must cast. The generic argument in each
     * constant's override ties it to exactly one Action subclass.
     */
    public abstract ActionSerializer<?> getSerializer();
}
