/*
 * Wraps one control config for listing and supplies the comparator that sorts such items by label.
 */
package app.control.list;

import com.dalrovia.droidcontrol.config.control.ControlConfig;

import java.util.Comparator;

public final class ControlItem {

    private final ControlConfig controlConfig;

    public ControlItem(ControlConfig controlConfig, String roomName) {
        this.controlConfig = controlConfig;
    }

    public final ControlConfig getControlConfig() {
        return controlConfig;
    }

    // Orders unlabeled controls first, the rest by label text.
    public static final class LabelComparator implements Comparator<ControlItem> {

        private final boolean isUnlabeled(ControlItem item) {
            // A null item, a null config or a null label all count as unlabeled.
            return (item != null && item.getControlConfig() != null ? item.getControlConfig().getLabel() : null) == null;
        }

        @Override
        public int compare(ControlItem lhs, ControlItem rhs) {
            // Example: labels null, "Lamp", "Fan" sort as null, "Fan", "Lamp"; String.compareTo is
            // case-sensitive, so "Zone" precedes "alarm".
            return isUnlabeled(lhs) ? (isUnlabeled(rhs) ? 0 : -1) : isUnlabeled(rhs) ? 1 :
                    lhs.getControlConfig().getLabel().getLocalized().compareTo(rhs.getControlConfig().getLabel().getLocalized());
        }

    }

}
