/*
 * Container that places child components in the cells of a grid sized columnCount by rowCount.
 * Each child is wrapped in a GridEntry that pairs it with GridConstraints for its row, column and
 * spans. Adding the entry to the observable child list sets the entry's parent to this grid. The
 * style and spacing setters fire property-change events carrying the old and new values.
 */
package app.layout.model;

import java.util.Locale;

public class GridLayout
        extends LayoutContainer<GridLayout.GridConstraints, GridLayout.GridEntry> {

    /**
     * Cell position and extent of one child, stored as given with no range check; e.g. row 1,
     * column 2 spanning 1x2 prints Extent {r:1, c:2, rs:1, cs:2}.
     */
    public static final class GridConstraints extends LayoutConstraints {

        private int row;
        private int column;
        private int rowSpan;
        private int columnSpan;

        public GridConstraints(int row, int column, int rowSpan, int columnSpan) {
            this.row = row;
            this.column = column;
            this.rowSpan = rowSpan;
            this.columnSpan = columnSpan;
        }
        
        @Override
        public String toString() {
            return String.format(Locale.US,
                "Extent {r:%d, c:%d, rs:%d, cs:%d}",
                row, column, rowSpan, columnSpan
            );
        }
    }
    
    /**
     * Creating an entry attaches the component to it, so a component can go into only one
     * GridEntry.
     */
    public static final class GridEntry extends LayoutEntry<GridConstraints> {
        public GridEntry(LayoutComponent component, GridConstraints constraints) {
            super(component, constraints);
        }
    }

    private BackgroundStyle backgroundStyle = BackgroundStyle.NONE;
    private int rowSpacing;
    private int colSpacing;
    private int columnCount;
    private int rowCount;

    public GridLayout(String title, int columnCount, int rowCount) {
        this.columnCount = columnCount;
        this.rowCount = rowCount;
    }
    
    private void setColSpacing(int colSpacing) {
        // The old value is boxed before the field changes, so the event carries both the old and
        // the new value.
        Integer old = this.colSpacing;
        this.colSpacing = colSpacing;
        firePropertyChange("colSpacing", old, colSpacing);
    }
    
    private void setRowSpacing(int rowSpacing) {
        Integer old = this.rowSpacing;
        this.rowSpacing = rowSpacing;
        firePropertyChange("rowSpacing", old, rowSpacing);
    }
    
    @Override
    public <V> V accept(LayoutVisitor<V> lv) {
        return lv.visitGrid(this);
    }

    /**
     * If the component already belongs to another entry, the GridEntry constructor throws before
     * the list is touched.
     */
    public void add(LayoutComponent component, GridLayout.GridConstraints constraints) {
        getChildren().add(new GridEntry(component, constraints));
    }

    public void setBackgroundStyle(BackgroundStyle backgroundStyle) {
        BackgroundStyle old = this.backgroundStyle;
        this.backgroundStyle = backgroundStyle;
        firePropertyChange("backgroundStyle", old, backgroundStyle);
    }
    
    /**
     * Row spacing is set and announced before column spacing, giving two separate change events.
     */
    public void setSpacing(int rowSpacing, int colSpacing) {
        setRowSpacing(rowSpacing);
        setColSpacing(colSpacing);
    }
    
    @Override
    public String toString() {
        // Columns come first, e.g. 4 columns by 3 rows prints Grid {4x3}.
        return String.format(Locale.US, "Grid {%dx%d}", columnCount, rowCount);
    }
}
