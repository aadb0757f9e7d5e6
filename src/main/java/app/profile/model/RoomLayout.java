/*
 * Groups page layouts under an enum pair spec and belongs to at most one room. Adding or removing
 * a page layout links or unlinks it and notifies the room, which passes the change on to its
 * section and profile.
 */
package app.profile.model;

import app.layout.model.PageLayout;
import java.util.ArrayList;

public class RoomLayout implements Comparable<RoomLayout> {
    private final EnumPair spec;
    private final ArrayList<PageLayout> widgets;
    private Room room;

    public RoomLayout(EnumPair spec) {
        this.widgets = new ObservableList<PageLayout>() {
            @Override
            protected void onRemoved(Object item) {
                ((PageLayout) item).setRoomLayout((RoomLayout) null);
                notifyRoom();
            }
            @Override
            protected void onAdded(PageLayout widget) {
                widget.setRoomLayout(RoomLayout.this);
                notifyRoom();
            }
        };
        this.spec = spec;
    }

    private void notifyRoom() {
        if (room != null) {
            room.notifySection();
        }
    }

    /**
     * Orders by the spec's source first, then by its target.
     */
    public int compareTo(RoomLayout o) {
        int c = spec.getSource().compareTo(o.spec.getSource());
        if (c != 0) {
            return c;
        }
        c = spec.getTarget().compareTo(o.spec.getTarget());
        return c;
    }

    public ArrayList<PageLayout> getWidgets() {
        return widgets;
    }

    public Room getRoom() {
        return room;
    }

    public int hashCode() {
        // Source ordinal times ten plus target ordinal, so ordinals 2 and 3 give 23.
        return (spec.getSource().ordinal() * 10) + spec.getTarget().ordinal();
    }

    void setRoom(Room room) {
        // Null always clears the link; a non-null room is accepted only when none is set yet.
        if (room == null || this.room == null) {
            this.room = room;
            return;
        }
        throw new IllegalStateException("room layout already linked to a room");
    }

    @Override
    public String toString() {
        return "RoomLayout[" + spec.getSource() + ";" + spec.getTarget() + "]";
    }
}
