/*
 * Iterator over first, first+step and so on, up to an end that the values reach exactly, as
 * StepProgression arranges.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class StepProgressionIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean hasMore;
    public int nextValue;

    public StepProgressionIterator(int i, int i2, int i3) {
        this.step = i3;
        this.end = i2;
        boolean z = false;
        // The iterator is non-empty when the start has not passed the end in the step's direction.
        // An empty iterator starts at the end value.
        if (i3 > 0 ? i <= i2 : i >= i2) {
            z = true;
        }
        this.hasMore = z;
        this.nextValue = !z ? i2 : i;
    }

    public final Object nextAny() {
        return Integer.valueOf(nextInt());
    }

    public final int nextInt() {
        int i = this.nextValue;
        // Reaching the end still returns that value but stops stepping, so the sequence never goes
        // past the end and cannot overflow. For 1, 5, 9 with step 4, the call that returns 9
        // clears hasMore, and one more call throws NoSuchElementException. This relies on the end
        // being a reachable value.
        if (i == this.end) {
            if (this.hasMore) {
                this.hasMore = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.nextValue = this.step + i;
        }
        return i;
    }

    public final void throwReadOnly() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public final Object next() {
        return nextAny();
    }

    @Override
    public final void remove() {
        throwReadOnly();
        throw null;
    }
}
