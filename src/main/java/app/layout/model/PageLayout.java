/*
 * Top-level layout for one page, identified by pageId, that holds one child through a PageEntry
 * and may be linked to a room layout. The four-argument constructor wraps the child and
 * constraints in a new entry, which attaches the child and makes this page the entry's parent.
 */
package app.layout.model;

import app.profile.model.RoomLayout;

public class PageLayout extends SingleLayout<PageLayout.PageConstraints> {

    public static final class PageEntry extends LayoutEntry<PageConstraints> {

        public PageEntry(LayoutComponent component, PageConstraints constraints) {
            super(component, constraints);
        }
    }

    /**
     * A page has no placement data beyond the inherited margins.
     */
    public static final class PageConstraints extends LayoutConstraints {

        @Override
        public String toString() {
            return "PageConstraints";
        }
    }
    
    private RoomLayout roomLayout;
    private String pageId;

    /**
     * A null child or null constraints make the PageEntry constructor throw before the page
     * exists.
     */
    public PageLayout(String pageId, String caption, LayoutComponent child, PageConstraints constraints) {
        this(pageId, caption, new PageEntry(child, constraints));
    }

    public PageLayout(String pageId, String caption, PageEntry entry) {
        super(entry);
        this.pageId = pageId;
    }
    
    @Override
    public <V> V accept(LayoutVisitor<V> lv) {
        return lv.visitPage(this);
    }    

    public RoomLayout getRoomLayout() {
        return roomLayout;
    }

    /**
     * Linking happens once: a second non-null room layout throws, while null is always accepted,
     * so clearing the link first allows a relink.
     */
    public void setRoomLayout(RoomLayout roomLayout) {
        if (roomLayout != null &&  this.roomLayout != null) {
            throw new IllegalStateException("control page layout already linked to a room layout");
        }
        this.roomLayout = roomLayout;
    }
    
    public String getId() {
        return pageId;
    }
    
    @Override
    public String toString() {
        return "Page";
    }
    
}
