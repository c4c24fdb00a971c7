/*
 * Walks one directory level. The first call to nextFile returns the root directory itself. Later
 * calls list its entries once and return them one at a time, and null marks the end. The listing
 * is only made on the second call, and a failed listing is tried again on the next call, because
 * children is still null.
 */
package app.core;

import java.io.File;

public final class FileWalker extends DirectoryNode {
    /**
     * Entries of root, set from listFiles on the second nextFile call; stays null while listing
     * fails.
     */
    public File[] children;
    /**
     * Index of the next entry to return; it only grows, so each entry is returned once.
     */
    public int childIndex;
    public final FileTreeIterator owner;
    public boolean rootReturned;

    public FileWalker(FileTreeIterator fileTreeIterator, File file) {
        super(file);
        RuntimeSupport.checkNotNullParameter("rootDir", file);
        this.owner = fileTreeIterator;
    }

    @Override
    public final File nextFile() {
        File file = this.root;
        FileTreeIterator fileTreeIterator = this.owner;
        if (!this.rootReturned) {
            fileTreeIterator.options.getClass();
            this.rootReturned = true;
            return file;
        }
        File[] fileArr = this.children;
        if (fileArr != null) {
            int i = this.childIndex;
            RuntimeSupport.checkNotNull(fileArr);
            // Once every listed entry has been returned, each further call gives null.
            if (i >= fileArr.length) {
                fileTreeIterator.options.getClass();
                return null;
            }
        }
        if (this.children == null) {
            // listFiles gives null when root is not a readable directory, and that case ends this
            // call like an empty directory.
            File[] fileArrListFiles = file.listFiles();
            this.children = fileArrListFiles;
            if (fileArrListFiles == null) {
                fileTreeIterator.options.getClass();
            }
            File[] fileArr2 = this.children;
            if (fileArr2 == null) {
                fileTreeIterator.options.getClass();
                return null;
            }
            RuntimeSupport.checkNotNull(fileArr2);
            if (fileArr2.length == 0) {
                fileTreeIterator.options.getClass();
                return null;
            }
        }
        File[] fileArr3 = this.children;
        RuntimeSupport.checkNotNull(fileArr3);
        int i2 = this.childIndex;
        // Post-increment: with three entries, successive calls return indices 0, 1 and 2, then the
        // length check above returns null.
        this.childIndex = i2 + 1;
        return fileArr3[i2];
    }
}
