/*
 * Walks a MapViews backing map by position, asking colGetEntry for the element at each index in
 * the given mode. It supports removing the element last returned, through colRemoveAt. The size is
 * captured once at construction and afterwards changes only through this iterator's own remove.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexedIterator implements Iterator {

    public final int mode;
    public final MapViews list;
    public int index;
    public boolean canRemove;
    public int size;
    public IndexedIterator(MapViews list, int mode) {
        this.mode = mode;
        this.list = list;
        this.canRemove = false;
        this.size = this.list.map.size;
    }


    @Override
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final int indexToRemove = this.index;
        final Object k = this.list.colGetEntry(indexToRemove, this.mode);
        this.index++;
        // remove is allowed only once per next; remove clears the flag again, so a second remove
        // in a row throws IllegalStateException.
        this.canRemove = true;
        return k;
    }

    @Override
    public final void remove() {
        if (!this.canRemove) {
            throw new IllegalStateException();
        }
        // Step back so the element that shifts into the removed slot is returned next. For
        // example, after next() returns slot 2, index is 3; remove deletes slot 2 and the next
        // call reads slot 2 again.
        this.index--;
        this.size--;
        this.canRemove = false;
        this.list.colRemoveAt(this.index);
    }
}
