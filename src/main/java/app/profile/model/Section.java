/*
 * A labelled group of rooms that belongs to a profile. Adding a room links it to this section,
 * failing if the room already has a section, and removing a room unlinks it; either way the
 * profile is then invalidated.
 */
package app.profile.model;

import java.util.ArrayList;

public class Section extends Entity {
    private final ArrayList<Room> rooms;
    private Profile profile;
    private LocalizedString label;

    public Section(String id, LocalizedString label) {
        super(id);
        this.rooms = new ObservableList<Room>() {
            @Override
            protected void onRemoved(Object item) {
                ((Room) item).setSection((Section) null);
                notifyProfile();
            }

            @Override
            protected void onAdded(Room room) {
                room.setSection(Section.this);
                notifyProfile();
            }
        };
        this.label = label;
    }

    public ArrayList<Room> getRooms() {
        return rooms;
    }

    void notifyProfile() {
        if (profile != null) {
            profile.invalidate();
        }
    }

    void setProfile(Profile profile) {
        // Unlike Room and RoomLayout, this setter does not refuse to replace an existing link.
        this.profile = profile;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("Section");
        s.append(" (" + label + ")");
        return s.toString();
    }
}
