/*
 * ArrayList that tells its subclass, through onAdded and onRemoved, about elements that the
 * overridden methods put in or take out. Replacing an element reports the old one as removed, then
 * the new one as added. Most of these methods change the list before calling back, but clear calls
 * back first. Iterators returned by iterator and listIterator refuse remove, so removal has to go
 * through the reporting methods.
 */
package app.profile.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

public abstract class ObservableList<E> extends ArrayList<E> {

  private class ObservableListIterator implements ListIterator<E> {

    private final ListIterator<E> delegate;

    /**
     * Element last returned by next or previous; set reports it as removed when replacing it.
     */
    private E lastReturned;

    @Override
    public void add(E e) {
      delegate.add(e);
      onAdded(e);
    }

    @Override
    public boolean hasNext() {
      return delegate.hasNext();
    }

    @Override
    public boolean hasPrevious() {
      return delegate.hasPrevious();
    }

    @Override
    public E next() {
      return lastReturned = delegate.next();
    }

    @Override
    public int nextIndex() {
      return delegate.nextIndex();
    }

    @Override
    public E previous() {
      return lastReturned = delegate.previous();
    }

    @Override
    public int previousIndex() {
      return delegate.previousIndex();
    }

    /**
     * Removal through this iterator is refused, but set and add here still report their changes.
     */
    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void set(E e) {
      delegate.set(e);
      // The delegate has already replaced the element, so the old one is reported as removed and
      // the new one as added. lastReturned then tracks the new element, so a further set call
      // reports the right one.
      onRemoved(lastReturned);
      onAdded(e);
      lastReturned = e;
    }

    private ObservableListIterator(ListIterator<E> delegate) {
      this.delegate = delegate;
    }

  }

  protected ObservableList() {

  }

  private void notifyAddedAll(Collection<? extends E> collection) {
    for (E item : collection)
      onAdded(item);
  }

  protected abstract void onAdded(E item);

  protected abstract void onRemoved(Object item);

  @Override
  public boolean add(E item) {
    super.add(item);
    onAdded(item);
    return true;
  }

  @Override
  public boolean addAll(Collection<? extends E> collection) {
    boolean result = super.addAll(collection);
    // Each element of the argument is reported in its iteration order; an empty argument reports
    // nothing.
    notifyAddedAll(collection);
    return result;
  }

  @Override
  public void clear() {
    // Reported before removal, so callbacks can still find each element in the list.
    for (E item : this)
      onRemoved(item);
    super.clear();
  }

  @Override
  public Iterator<E> iterator() {
    final Iterator<E> delegate = super.iterator();
    return new Iterator<E>() {

      @Override
      public boolean hasNext() {
        return delegate.hasNext();
      }

      @Override
      public E next() {
        return delegate.next();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }

    };
  }

  @Override
  public ListIterator<E> listIterator() {
    return new ObservableListIterator(super.listIterator());
  }

  @Override
  public E remove(int index) {
    E result = super.remove(index);
    onRemoved(result);
    return result;
  }

  @Override
  public boolean removeAll(Collection<?> collection) {
    // Uses ArrayList's own iterator, which allows removal, and removes and reports each match. For
    // example, removing {a} from [a, b, a] reports a twice.
    Iterator<E> i = super.iterator();
    boolean result = false;
    while (i.hasNext()) {
      E next = i.next();
      if (collection.contains(next)) {
        i.remove();
        onRemoved(next);
        result = true;
      }
    }
    return result;
  }

  @Override
  public boolean retainAll(Collection<?> collection) {
    Iterator<E> i = super.iterator();
    boolean result = false;
    while (i.hasNext()) {
      E next = i.next();
      if (!collection.contains(next)) {
        i.remove();
        onRemoved(next);
        result = true;
      }
    }
    return result;
  }

  @Override
  public E set(int index, E element) {
    E result = super.set(index, element);
    onRemoved(result);
    onAdded(element);
    return result;
  }

  @Override
  public void add(int index, E element) {
    super.add(index, element);
    onAdded(element);
  }

  @Override
  public boolean addAll(int index, Collection<? extends E> c) {
    boolean result = super.addAll(index, c);
    notifyAddedAll(c);
    return result;
  }

  @Override
  public ListIterator<E> listIterator(int index) {
    return new ObservableListIterator(super.listIterator(index));
  }

  @Override
  public boolean remove(Object item) {
    // ArrayList.remove(Object) drops only the first equal element, and the element reported is the
    // argument, not the stored element.
    boolean result = super.remove(item);
    if (result)
      onRemoved(item);
    return result;
  }

}
