/*
 * A room entity with a label and an ordered list of layouts, linked to at most one section. Adding
 * or removing a layout links or unlinks it and then asks the owning section to notify its profile,
 * so changes reach the top of the tree. setSection refuses to attach a room that is already in a
 * section.
 */
package app.profile.model;

import java.util.ArrayList;

public class Room extends Entity {
    private final ArrayList<RoomLayout> layouts;
    private LocalizedString label;
    private Section section;
    private boolean fingerprintUnlock;

    public Room(String id, LocalizedString label, RoomIcon icon, String layoutId) {
        super(id);
        this.fingerprintUnlock = false;
        this.layouts = new ObservableList<RoomLayout>() {
            @Override
            protected void onRemoved(Object item) {
                ((RoomLayout) item).setRoom((Room) null);
                notifySection();
            }

            @Override
            protected void onAdded(RoomLayout layout) {
                layout.setRoom(Room.this);
                notifySection();
            }
        };
        this.label = label;
    }

    public ArrayList<RoomLayout> getLayouts() {
        return layouts;
    }

    void notifySection() {
        if (section != null) {
            section.notifyProfile();
        }
    }

    public LocalizedString getLabel() {
        return label;
    }

    public void setFingerprintUnlock(boolean unlock) {
        Boolean oldUnlock = this.fingerprintUnlock;
        this.fingerprintUnlock = unlock;
        firePropertyChange("fingerprintUnlock", oldUnlock, unlock);
    }

    void setSection(Section section) {
        // Clearing with null always works, and a room with no section may be attached; attaching
        // while already linked throws, so a room must leave one section's list before joining
        // another.
        if (section != null && this.section != null) {
            throw new IllegalStateException("room already linked to a section");
        }
        this.section = section;
    }

    /**
     * Rooms are equal when their ids are both null or are equal strings; label and layouts play no
     * part.
     */
    public boolean equals(Object object) {
        if (!(object instanceof Room)) {
            return false;
        } else {
            String id = ((Room) object).id;
            if (super.id == null) {
                if (id != null) {
                    return false;
                }
            } else if (id == null || !id.equals(super.id)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("Room");
        s.append(" (" + label + ")");
        return s.toString();
    }
}
