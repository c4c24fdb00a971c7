/*
 * Iterable arithmetic progression from first toward a bound by a non-zero step. The constructor
 * moves the bound to the last value actually reached, so that iteration can stop on an exact
 * match.
 */
package app.core;

import java.util.Iterator;

public abstract class StepProgression implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    public StepProgression(int i, int i2, int i3) {
        if (i3 == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        } else if (i3 == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        } else {
            this.first = i;
            if (i3 > 0) {
                // For a positive step, last becomes the end minus the gap between the remainders
                // of the end and the start. With first 1, end 10 and step 4, 10%4=2 and 1%4=1 give
                // a gap of 1, so last is 9 and the values are 1, 5, 9. Remainders are shifted into
                // [0, step) because Java's % keeps the sign of the dividend.
                if (i < i2) {
                    int i4 = i2 % i3;
                    if (i4 < 0) {
                        i4 += i3;
                    }
                    int i5 = i % i3;
                    if (i5 < 0) {
                        i5 += i3;
                    }
                    int i6 = (i4 - i5) % i3;
                    i2 -= i6 < 0 ? i6 + i3 : i6;
                }
            } else if (i3 < 0) {
                // For a negative step the same method uses the step's magnitude. With first 10,
                // end 1 and step -4, 10%4=2 and 1%4=1 give a gap of 1, so last is 2 and the values
                // are 10, 6, 2.
                if (i > i2) {
                    int i7 = -i3;
                    int i8 = i % i7;
                    if (i8 < 0) {
                        i8 += i7;
                    }
                    int i9 = i2 % i7;
                    if (i9 < 0) {
                        i9 += i7;
                    }
                    int i10 = (i8 - i9) % i7;
                    i2 += i10 < 0 ? i10 + i7 : i10;
                }
            } else {
                throw new IllegalArgumentException("Step is zero.");
            }
            // An empty range, such as a start above the end with a positive step, keeps its end as
            // given, and the iterator treats it as empty.
            this.last = i2;
            this.step = i3;
        }
    }

    @Override
    public final Iterator iterator() {
        return new StepProgressionIterator(this.first, this.last, this.step);
    }
}
