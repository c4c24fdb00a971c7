/*
 * Standalone static helpers over arrays, files, bytes and pairs, sharing no state. Within this
 * package, contains checks the resource arrays of WebView permission requests.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class UtilsKt extends RuntimeSupport {
    /**
     * Linear scan: a null needle matches only a null element, and any other needle is compared
     * with RuntimeSupport.areEqual. Reaching the end returns false. For example, contains({"a",
     * null}, null) stops at index 1 and returns true.
     */
    public static final boolean contains(Object[] objArr, Object obj) {
        RuntimeSupport.checkNotNullParameter("<this>", objArr);
        int length = objArr.length;
        int i = 0;
        if (obj == null) {
            while (true) {
                if (i >= length) {
                    return false;
                }
                if (objArr[i] == null) {
                    break;
                }
                i++;
            }
        } else {
            while (true) {
                if (i >= length) {
                    return false;
                }
                if (RuntimeSupport.areEqual(obj, objArr[i])) {
                    break;
                }
                i++;
            }
        }
        return i >= 0;
    }

    /**
     * Deletes each entry that the FileTreeIterator yields over the WalkOptions for file. A failed
     * deletion does not stop the walk, and nothing is reported to the caller.
     */
    public static final void deleteRecursively(File file) {
        WalkOptions fileWalk = new WalkOptions(file);
        FileTreeIterator it = new FileTreeIterator(fileWalk);
        boolean allDeleted = true;
        while (it.hasNext()) {
            File file2 = (File) it.next();
            if (!file2.delete()) {
                if (file2.exists())
                    allDeleted = false;
            }
        }
    }

    /**
     * Concatenates the transformer's output for each byte, in array order, with nothing between or
     * around the parts; an empty array gives an empty string. Each result is cast to CharSequence,
     * so transform must return one.
     */
    public static final String formatBytes(byte[] bArr, Transformer transformer) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int i = 0;
        for (byte b : bArr) {
            i++;
            if (i > 1) {
                sb.append("");
            }
            sb.append((CharSequence) transformer.transform(Byte.valueOf(b)));
        }
        sb.append("");
        String string = sb.toString();
        RuntimeSupport.checkNotNullWithSuffix("toString(...)", string);
        return string;
    }

    /**
     * Empty input gives the shared empty map. Otherwise a LinkedHashMap keeps the pairs' order,
     * and a repeated key keeps its first position but takes the last value.
     */
    public static final Map mapOf(SerializablePair... pairArr) {
        if (pairArr.length <= 0)
            return java.util.Collections.emptyMap();
        int length = pairArr.length;
        // Initial capacity large enough to hold all pairs without rehashing
        int capacity = length >= 0
                ? length < 3 ? length + 1 : length < 1073741824 ? (int) (length / 0.75F + 1.0F) : Integer.MAX_VALUE
                : length;
        // For example, 4 pairs give 4 / 0.75 + 1 = 6.33, so the capacity is 6; 2 pairs take the
        // small-size branch and give 3.
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
        for (SerializablePair pair : pairArr)
            linkedHashMap.put(pair.first, pair.second);
        return linkedHashMap;
    }
}
