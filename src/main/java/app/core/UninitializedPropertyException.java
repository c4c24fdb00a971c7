package app.core;

/**
 * Thrown when a late-set property is read before it was set. Unchecked, like BleException.
 */
public final class UninitializedPropertyException extends RuntimeException {
    public UninitializedPropertyException(String message) {
        super(message);
    }
}
