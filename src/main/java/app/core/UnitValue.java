/*
 * Single shared placeholder returned by callbacks that have no useful result; its toString gives
 * "kotlin.Unit".
 */
package app.core;

public final class UnitValue {

    public static final UnitValue INSTANCE = new UnitValue();

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
