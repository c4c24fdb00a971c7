/*
 * Serializable value pair whose first slot is set from a String, with null-safe equality and
 * hashing.
 */
package app.core;

import java.io.Serializable;

public final class SerializablePair implements Serializable {
    public final Object first;
    public final Object second;

    public SerializablePair(String str, Object obj) {
        this.first = str;
        this.second = obj;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same instance is equal without comparing fields. Otherwise both slots must match
        // under areEqual.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SerializablePair)) {
            return false;
        }
        SerializablePair serializablePair = (SerializablePair) obj;
        if (!RuntimeSupport.areEqual(this.first, serializablePair.first) || !RuntimeSupport.areEqual(this.second, serializablePair.second)) {
            return false;
        }
        return true;
    }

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
        // The hash is 31 times the first hash plus the second, with null as 0, so hashes 2 and 5
        // give 67 while (5, 2) gives 157, and order matters. Overflow wraps as int arithmetic
        // does.
        int i3 = i * 31;
        Object obj2 = this.second;
        if (obj2 != null) {
            i2 = obj2.hashCode();
        }
        return i3 + i2;
    }

    @Override
    public final String toString() {
        // Prints as (first, second).
        return "(" + this.first + ", " + this.second + ')';
    }
}
