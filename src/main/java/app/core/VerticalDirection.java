/*
 * Enumerates two vertical directions: top to bottom, bottom to top.
 */
package app.core;

public enum VerticalDirection {
    TOP_DOWN,
    BOTTOM_UP,
}
