/*
 * Walks a file tree lazily as a depth-first Iterator of File objects. A stack holds one WalkNode
 * per open directory. prepareNext asks the top node for its next file, pops exhausted nodes and
 * pushes a new node for each subdirectory it enters, then stages the first file to yield in
 * current. hasNext and next both go through prepareNext, and next resets the state so the
 * following call searches again.
 */
package app.core;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;


public final class FileTreeIterator implements Iterator {
    public final WalkOptions options;
    public final ArrayDeque stack;
    public Object current;
    /**
     * Guards the staged value: a successful search leaves current waiting until next consumes it.
     */
    public AsyncState state;

    public FileTreeIterator(WalkOptions walkOptions) {
        this.options = walkOptions;
        this.state = AsyncState.NotReady;
        this.stack = new ArrayDeque<>();
        File root = walkOptions.root;
        if (root.isDirectory()) {
            this.stack.push(this.createNode(root));
        } else if (root.isFile()) {
            RuntimeSupport.checkNotNullParameter("rootFile", root);
            // A plain-file root yields just that file through a single node.
            this.stack.push(new OneShotFile(root));
        } else {
            // A root that is neither a directory nor a file, such as a missing path, gives an
            // empty iteration.
            this.state = AsyncState.Done;
        }
    }

    /**
     * Order ordinal 0 picks BottomUpNode and ordinal 1 picks FileWalker; any other ordinal throws.
     */
    public final DirectoryNode createNode(File dir) {
        int ordinal = this.options.order.ordinal();
        DirectoryNode walker;
        if(ordinal == 0) {
            walker = new BottomUpNode(this, dir);
        } else if(ordinal == 1) {
            walker = new FileWalker(this, dir);
        } else {
            throw new BleException();
        }

        return walker;
    }

    public final boolean prepareNext() {
        if(this.state == AsyncState.Failed) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        // Ordinal 0 returns true without moving, so repeated hasNext calls report the same staged
        // file; ordinal 2 ends the walk.
        switch(this.state.ordinal()) {
            case 0: {
                return true;
            }
            case 2: {
                break;
            }
            default: {
                // The state is marked Failed during the search, so if a node or createNode throws,
                // every later call fails the requirement check instead of resuming a half-updated
                // stack.
                this.state = AsyncState.Failed;
                File nextFile = null;
                // Descend until a file is found that is not a directory to enter
                do {
                    ArrayDeque stack = this.stack;
                    WalkNode topNode = (WalkNode) stack.peek();
                    if(topNode == null) {
                        break;
                    }

                    nextFile = topNode.nextFile();
                    if(nextFile == null) {
                        stack.pop();
                    } else {
                        // A file is yielded when it is the node's own root, a non-directory, or a
                        // directory at the depth cap. For example, with maxDepth 1 the stack holds
                        // one node, and a subdirectory of the root is returned, not entered.
                        if(RuntimeSupport.areEqual(nextFile, topNode.root) || !nextFile.isDirectory() || stack.size() >= this.options.maxDepth) {
                            break;
                        }

                        stack.push(this.createNode(nextFile));
                    }
                }
                while(true);

                if(nextFile != null) {
                    this.current = nextFile;
                    this.state = AsyncState.Ready;
                } else {
                    this.state = AsyncState.Done;
                }

                if(this.state == AsyncState.Ready) {
                    return true;
                }

                break;
            }
        }

        return false;
    }

    public final Object nextElement() {
        if(!this.prepareNext()) {
            throw new NoSuchElementException();
        }

        // Clearing the staged flag makes the next hasNext search again instead of returning the
        // same file.
        this.state = AsyncState.NotReady;
        return this.current;
    }

    public final void unsupportedOperation() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean hasNext() {
        return this.prepareNext();
    }

    @Override
    public final Object next() {
        return this.nextElement();
    }

    @Override
    public final void remove() {
        this.unsupportedOperation();
        throw null;
    }
}
