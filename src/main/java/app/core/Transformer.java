/*
 * One-argument function from Object to Object, as the byte formatters implement.
 */
package app.core;

public interface Transformer {
    Object transform(Object obj);
}
