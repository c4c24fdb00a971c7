/*
 * Mutable, serializable box for a BleScanResultCallback; toString gives "null" when unset.
 */
package app.core;

import java.io.Serializable;

public final class ObjectHolder implements Serializable {
    public BleScanResultCallback value;

    @Override
    public final String toString() {
        return String.valueOf(this.value);
    }
}
