package app.core;

import java.io.File;

/**
 * One directory level of a file walk; its root is the directory.
 */
public abstract class DirectoryNode extends WalkNode {
    public DirectoryNode(File rootDir) {
        super(rootDir);
    }
}
