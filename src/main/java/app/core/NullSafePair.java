/*
 * Immutable pair compared by value, allowing null in either slot.
 */
package app.core;

import java.util.Objects;

public final class NullSafePair {
    public final Object first;
    public final Object second;

    public NullSafePair(Object obj, Object obj2) {
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof NullSafePair)) {
            return false;
        }
        NullSafePair other = (NullSafePair) obj;
        if (!Objects.equals(other.first, this.first) || !Objects.equals(other.second, this.second)) {
            return false;
        }
        return true;
    }

    /**
     * The hash is the XOR of the two hash codes, with null counting as 0, so hashes 5 and 3 give
     * 6. XOR is symmetric, so (a, b) and (b, a) get the same hash, and a pair of two equal values
     * hashes to 0. equals still tells these pairs apart.
     */
    @Override
    public final int hashCode() {
        int i;
        Object obj = this.first;
        int i2 = 0;
        if (obj == null) {
            i = 0;
        } else {
            i = obj.hashCode();
        }
        Object obj2 = this.second;
        if (obj2 != null) {
            i2 = obj2.hashCode();
        }
        return i ^ i2;
    }

    @Override
    public final String toString() {
        // Prints as Pair{first second}, with a null slot printed as "null".
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
