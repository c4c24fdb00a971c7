/*
 * Helpers for views over a PackedArrayMap whose array stores entry i's key at 2i and its value at
 * 2i+1, so offset 0 selects keys and 1 selects values.
 */
package app.core;

import java.lang.reflect.Array;
import java.util.Set;

// Support for the key, value and entry views of a map kept as an interleaved key/value array
public final class MapViews {
    public final PackedArrayMap map;
    public Set entrySet;
    public Set keySet;
    public java.util.Collection valuesCollection;

    public MapViews(PackedArrayMap map) {
        this.map = map;
    }

    /**
     * Equal means same size and containment; a NullPointerException or ClassCastException from the
     * check yields false.
     */
    public static boolean setsEqual(Set set, Object obj) {
        if (set == obj) {
            return true;
        }
        if (!(obj instanceof Set)) {
            return false;
        }
        Set other = (Set) obj;
        try {
            if (set.size() != other.size()) {
                return false;
            }
            return set.containsAll(other);
        } catch (NullPointerException | ClassCastException e) {
            return false;
        }
    }

    public final Object colGetEntry(int index, int offset) {
        return this.map.array[(index << 1) + offset];
    }

    public final void colRemoveAt(int index) {
        this.map.removeAt(index);
    }

    public final Object[] colGetArray(int offset, Object[] array) {
        int length = array.length;
        PackedArrayMap packedMap = this.map;
        int size = packedMap.size;
        // Follows toArray rules: a too-short array is replaced by one of the same component type,
        // and a longer one gets null after the last entry, e.g. size 3 in a length-5 array fills
        // slots 0 to 2 and nulls slot 3.
        if (length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = packedMap.array[(index << 1) + offset];
        }
        int newLength = array.length;
        int currentSize = packedMap.size;
        if (newLength > currentSize) {
            array[currentSize] = null;
        }
        return array;
    }
}
