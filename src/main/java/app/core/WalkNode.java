/*
 * Base for the per-directory entries on FileTreeIterator's stack; nextFile returns null once
 * exhausted.
 */
package app.core;

import java.io.File;


public abstract class WalkNode {
    public final File root;

    public WalkNode(File root) {
        RuntimeSupport.checkNotNullParameter("root", root);
        this.root = root;
    }

    public abstract File nextFile();
}
