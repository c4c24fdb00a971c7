package app.core;

import java.io.File;

// Yields the root file exactly once, then null.
public final class OneShotFile extends WalkNode {
    public boolean consumed;

    public OneShotFile(File root) {
        super(root);
    }

    @Override
    public final File nextFile() {
        // Later calls return null, so the walk yields the root only once.
        if (consumed) return null;
        consumed = true;
        return root;
    }
}
