package app.core;

/**
 * Map entries packed in one array: key i at array[2*i], its value at array[2*i+1].
 */
public final class PackedArrayMap {
    public int size;
    public Object[] array = new Object[0];

    /**
     * Removes entry i; later entries move down one place.
     */
    public final void removeAt(int index) {
        int from = (index + 1) << 1;
        System.arraycopy(this.array, from, this.array, index << 1, (this.size << 1) - from);
        this.size--;
        this.array[this.size << 1] = null;
        this.array[(this.size << 1) + 1] = null;
    }
}
