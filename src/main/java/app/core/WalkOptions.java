/*
 * Walk settings: bottom-up order and no practical depth limit, since stack size never reaches
 * Integer.MAX_VALUE.
 */
package app.core;

import java.io.File;

public final class WalkOptions {
    public final File root;
    public final VerticalDirection order;
    public final int maxDepth;

    public WalkOptions(File root) {
        this.root = root;
        this.order = VerticalDirection.BOTTOM_UP;
        this.maxDepth = Integer.MAX_VALUE;
    }
}
