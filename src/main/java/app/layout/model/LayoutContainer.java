/*
 * Base for layouts that hold many children. The child list is observable, and its add and remove
 * hooks link or unlink each entry's parent to this container.
 */
package app.layout.model;

import app.profile.model.ObservableList;

import java.util.ArrayList;

public abstract class LayoutContainer<C extends LayoutConstraints, E extends LayoutEntry<C>> extends LayoutComponent {
    
    private final ArrayList<E> children = new ObservableList<E>() {

        @Override
        protected void onRemoved(Object o) {
            // The remove hook receives a plain Object, so it is cast back to an entry before the
            // entry's parent is cleared.
            LayoutEntry<?> entry = (LayoutEntry<?>) o;
            entry.setParent(null);
        }
        
        @Override
        protected void onAdded(E entry) {
            entry.setParent(LayoutContainer.this);
        }
        
    };
    
    LayoutContainer() {        
    }
    
    public ArrayList<E> getChildren() {
        return children;
    }

}
