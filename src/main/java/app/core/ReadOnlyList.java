/*
 * Abstract List base that also carries the count() contract from CountedCollection.
 */
package app.core;

import java.util.List;

public abstract class ReadOnlyList extends CountedCollection implements List {
}
