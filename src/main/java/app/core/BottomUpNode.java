package app.core;

import java.io.File;

/**
 * Walks one directory level bottom-up: each entry in listFiles order, then the directory itself,
 * then null on every later call.
 */
public final class BottomUpNode extends DirectoryNode {
    public final FileTreeIterator owner;
    public File[] children;
    public int childIndex;
    public boolean rootReturned;

    public BottomUpNode(FileTreeIterator fileTreeIterator, File rootDir) {
        super(rootDir);
        this.owner = fileTreeIterator;
    }

    @Override
    public final File nextFile() {
        if (this.children == null) {
            File[] listed = this.root.listFiles();
            // An unreadable directory lists as empty, so only the directory itself is returned.
            this.children = listed == null ? new File[0] : listed;
        }
        if (this.childIndex < this.children.length) {
            return this.children[this.childIndex++];
        }
        if (!this.rootReturned) {
            this.rootReturned = true;
            return this.root;
        }
        return null;
    }
}
