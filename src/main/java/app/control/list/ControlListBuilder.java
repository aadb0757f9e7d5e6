/*
 * Lists the profile's controls, optionally filtered by control type, each paired with the names of
 * the rooms whose pages show it, and sorted by label. visitLeaf records the room of each control
 * component's page in roomsByControl. listControls calls visitRoot on the profile before reading
 * that map, then filters the profile's controls and joins their room names.
 */
package app.control.list;

import app.control.util.ActionTreeWalker;
import app.layout.model.ControlComponent;
import app.layout.model.LayoutComponent;
import app.layout.model.PageLayout;
import app.profile.model.Profile;
import app.profile.model.Room;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class ControlListBuilder extends ActionTreeWalker {

    private final Profile profile;
    /**
     * Gets one room entry per visitLeaf call, so a control shown twice in one room lists that room
     * twice.
     */
    private final HashMap<ControlConfig, List<Room>> roomsByControl;
    private final HashSet<ControlType> controlTypes;

    public ControlListBuilder(Profile profile, ControlType... controlTypes) {
        super();
        this.profile = profile;
        this.roomsByControl = new HashMap<>();
        this.controlTypes = new HashSet<>(Arrays.asList(controlTypes));
    }

    @Override
    protected void visitLeaf (ControlComponent controlElement,
                              LayoutComponent parent,
                              PageLayout page) {
        ControlConfig controlConfig = controlElement.getControl();
        if (!this.roomsByControl.containsKey(controlConfig)) {
            this.roomsByControl.put(controlConfig, new ArrayList<>());
        }

        List<Room> rooms = this.roomsByControl.get(controlConfig);
        if (rooms != null) {
            rooms.add(page.getRoomLayout().getRoom());
        }
    }

    public final List<ControlItem> listControls() {
        this.visitRoot(this.profile);
        List<ControlItem> result = new ArrayList<>();
        Iterable controls = this.profile.getControls();
        ArrayList<ControlConfig> filtered = new ArrayList<>();

        // An empty type set means every control type is included.
        for (Object element : controls) {
            ControlConfig it = (ControlConfig) element;
            boolean include;
            if (!this.controlTypes.isEmpty()) {
                include = this.controlTypes.contains(it.getControlType());
            } else {
                include = true;
            }
            if (include) {
                filtered.add(it);
            }
        }

        for (ControlConfig controlConfig : filtered) {
            List<Room> rooms = this.roomsByControl.get(controlConfig);
            List<String> roomNames = new ArrayList<>();
            if (rooms != null) {
                for (Room room : rooms) {
                    String value = room.getLabel().getLocalized();
                    // Duplicate room names are dropped, keeping first-seen order: rooms Kitchen,
                    // Kitchen, Hall give "Kitchen, Hall".
                    if (!roomNames.contains(value)) {
                        roomNames.add(value);
                    }
                }
            }
            // A control found on no page gets a null room name.
            String roomName = roomNames.isEmpty() ? null : StringUtil.join(roomNames, ", ");
            result.add(new ControlItem(controlConfig, roomName));
        }

        // Sorting happens after filtering, so unlabeled controls come first, then the rest by
        // localized label.
        Collections.sort(result, new ControlItem.LabelComparator());
        return result;
    }

}
