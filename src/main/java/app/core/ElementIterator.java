/*
 * Read-only iterator over an array or a ReadOnlyList, choosing its source by kind. The shown
 * constructor takes an array and sets kind 1. hasNext compares the cursor with the length or
 * count, and next returns the element at the cursor and then advances it. remove always throws
 * UnsupportedOperationException.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ElementIterator implements Iterator {
    /**
     * Position of the next element to return, starting at 0.
     */
    public int index;
    // 0 walks a ReadOnlyList, any other value walks an array
    public final int kind;
    public final Object source;

    public ElementIterator(Object[] objArr) {
        this.kind = 1;
        this.source = objArr;
    }

    @Override
    public final boolean hasNext() {
        boolean z = false;
        switch (this.kind) {
            case 0:
                if (this.index < ((ReadOnlyList) this.source).count()) {
                    z = true;
                }
                return z;
            default:
                if (this.index < ((Object[]) this.source).length) {
                    z = true;
                }
                return z;
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0:
                if (hasNext()) {
                    ReadOnlyList items = (ReadOnlyList) this.source;
                    int i = this.index;
                    this.index = i + 1;
                    return items.get(i);
                }
                throw new NoSuchElementException();
            default:
                try {
                    Object[] objArr = (Object[]) this.source;
                    int i2 = this.index;
                    this.index = i2 + 1;
                    return objArr[i2];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // The cursor was advanced before the failed read, so it is stepped back. For a
                    // two-element array, a third next() moves the index to 3, throws, and leaves
                    // it at 2, so later calls keep throwing NoSuchElementException and hasNext
                    // stays false.
                    this.index--;
                    throw new NoSuchElementException(e.getMessage());
                }
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
