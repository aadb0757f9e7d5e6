/*
 * Walks a Profile through its sections, rooms, room layouts and widgets, and reports every control
 * it finds to the subclass through visitLeaf. Two fields hold context during the walk: the widget
 * being visited, and the innermost container or single layout around the current node. The inner
 * visitor saves that context before descending and restores it afterwards. Because the context
 * lives in instance fields, one walker runs one walk at a time.
 */
package app.control.util;

import app.layout.model.AbstractLayoutVisitor;
import app.layout.model.ControlComponent;
import app.layout.model.LayoutComponent;
import app.layout.model.LayoutContainer;
import app.layout.model.PageLayout;
import app.layout.model.SingleLayout;
import app.profile.model.Profile;
import app.profile.model.Room;
import app.profile.model.RoomLayout;
import app.profile.model.Section;

public abstract class ActionTreeWalker {

    /**
     * current is the nearest enclosing container or single layout, or null when the control is the
     * widget's own root.
     */
    protected abstract void visitLeaf(ControlComponent component, LayoutComponent current, PageLayout item);

    private PageLayout currentItem = null;

    private LayoutComponent currentContainer = null;

    private final AbstractLayoutVisitor<Void> visitor = new AbstractLayoutVisitor<Void>() {

        @Override
        protected Void visitChildren(LayoutContainer<?, ?> container) {
            LayoutComponent previous = currentContainer;
            currentContainer = container;
            super.visitChildren(container);
            // Restoring the saved parent lets later siblings see the outer container again rather
            // than this one.
            currentContainer = previous;
            return null;
        }

        @Override
        protected Void visitSingle(SingleLayout<?> component) {
            LayoutComponent previous = currentContainer;
            currentContainer = component;
            super.visitSingle(component);
            currentContainer = previous;
            return null;
        }

        @Override
        public Void visitControl(ControlComponent component) {
            visitLeaf(component, currentContainer, currentItem);
            return null;
        }
    };

    private void visitRow(RoomLayout layout) {
        for (PageLayout widget : layout.getWidgets()) {
            visitItem(widget);
        }
    }

    private void visitSection(Section s) {
        for (Room room : s.getRooms()) {
            visitContainer(room);
        }
    }

    private void visitItem(PageLayout layout) {
        currentItem = layout;
        // Cleared so that a widget never inherits a parent left over from the previous widget.
        currentContainer = null;
        layout.accept(visitor);
    }

    public void visitRoot(Profile root) {
        for (Section section : root.getSections()) {
            visitSection(section);
        }
    }

    public void visitContainer(Room page) {
        for (RoomLayout row : page.getLayouts()) {
            visitRow(row);
        }
    }
}
