package app.core;

import java.io.File;

import app.core.a2;

/**
 * One level of the walk; the iterator pops it when nextFile returns null.
 */
public abstract class WalkNode {
    public final File root;

    public WalkNode(File root) {
        a2.e("root", root);
        this.root = root;
    }

    public abstract File nextFile();
}
