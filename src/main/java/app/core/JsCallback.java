/*
 * Two-argument callback whose result is a UnitValue.
 */
package app.core;

public interface JsCallback {
    UnitValue call(Object obj, Object obj2);
}
