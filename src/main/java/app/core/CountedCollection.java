/*
 * A Collection type whose subclasses report their element count through count().
 */
package app.core;

import java.util.Collection;

public abstract class CountedCollection implements Collection {
    public abstract int count();
}
