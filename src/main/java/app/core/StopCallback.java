/*
 * No-argument action, called by the dialog listeners for kinds that carry no JsResult.
 */
package app.core;

public interface StopCallback {
    void stop();
}
