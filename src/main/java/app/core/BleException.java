/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package app.core;

public final class BleException extends RuntimeException {
        public BleException() {
            super();
        }

        public BleException(String message) {
            super(message);
        }
}
