/*
 * Static helpers for null checks, null-safe equality, clamping, closing streams and writing text.
 * Each null check throws NullPointerException only when its value is null, and passes the
 * exception through sanitizeStackTrace so its trace starts at the caller rather than inside this
 * class. closeFinally keeps the first failure as the one thrown and attaches any close failure to
 * it as suppressed. It uses SdkVersion and SuppressedMethodHolder to choose between a direct and a
 * reflective call, and writeText relies on it.
 */
package app.core;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public abstract class RuntimeSupport {
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    public static boolean areEqual(Object obj, Object obj2) {
        // Two nulls are equal and null never equals a non-null value. Otherwise the first value's
        // equals decides.
        return obj == null ? obj2 == null : obj.equals(obj2);
    }

    public static void checkNotNull(Object obj) {
        if (obj == null) {
            NullPointerException nullPointerException = new NullPointerException();
            sanitizeStackTrace(nullPointerException);
            throw nullPointerException;
        }
    }

    public static void checkNotNullWithMessage(String str, Object obj) {
        if (obj == null) {
            NullPointerException nullPointerException = new NullPointerException(str);
            sanitizeStackTrace(nullPointerException);
            throw nullPointerException;
        }
    }

    public static void checkNotNullWithSuffix(String str, Object obj) {
        if (obj == null) {
            NullPointerException nullPointerException = new NullPointerException(str.concat(" must not be null"));
            sanitizeStackTrace(nullPointerException);
            throw nullPointerException;
        }
    }

    public static void checkNotNullParameter(String str, Object obj) {
        if (obj == null) {
            // The walk first skips the frames before the first RuntimeSupport frame, then skips
            // every RuntimeSupport frame. The next frame is the method that received the null, and
            // its class and method name go into the message.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String name = RuntimeSupport.class.getName();
            int i = 0;
            while (!stackTrace[i].getClassName().equals(name)) {
                i++;
            }
            while (stackTrace[i].getClassName().equals(name)) {
                i++;
            }
            StackTraceElement stackTraceElement = stackTrace[i];
            NullPointerException nullPointerException = new NullPointerException("Parameter specified as non-null is null: method " + stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + ", parameter " + str);
            sanitizeStackTrace(nullPointerException);
            throw nullPointerException;
        }
    }

    public static void throwUninitialized(String str) {
        UninitializedPropertyException uninitializedPropertyException = new UninitializedPropertyException("lateinit property " + str + " has not been initialized");
        sanitizeStackTrace(uninitializedPropertyException);
        throw uninitializedPropertyException;
    }

    public static final void closeFinally(Closeable closeable, Throwable th) throws IOException,
            IllegalAccessException, InvocationTargetException {
        if (closeable != null) {
            // With no earlier failure, the stream is simply closed and any exception from close
            // propagates.
            if (th == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable th2) {
                // A throwable cannot be suppressed onto itself, so a close failure that is the
                // primary failure itself is dropped.
                if (th != th2) {
                    Integer num = SdkVersion.sdkInt;
                    // An unknown SDK level (null) or API 19 and up calls addSuppressed directly.
                    // Below 19 it is reached by reflection, and if no such method was found the
                    // close failure is lost.
                    if (num == null || num.intValue() >= 19) {
                        th.addSuppressed(th2);
                        return;
                    }
                    Method method = SuppressedMethodHolder.addSuppressedMethod;
                    if (method != null) {
                        method.invoke(th, new Object[]{th2});
                    }
                }
            }
        }
    }

    public static int coerceInInt(int i, int i2, int i3) {
        if (i2 <= i3) {
            // Clamps i into [i2, i3]. For example, (15, 0, 10) gives 10, (-3, 0, 10) gives 0 and
            // (7, 0, 10) stays 7.
            return i < i2 ? i2 : i > i3 ? i3 : i;
        }
        throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + i3 + " is less than minimum " + i2 + ".");
    }

    /**
     * Raises j to at least j2, e.g. (5, 15) -> 15 and (40, 15) -> 40.
     */
    public static long coerceAtLeast(long j, long j2) {
        return j < j2 ? j2 : j;
    }

    public static long coerceInLong(long j, long j2) {
        // Clamps j into [j2, 2000], so (2500, 100) gives 2000 and (50, 100) gives 100. A minimum
        // above 2000 makes an empty range and throws.
        if (j2 > 2000) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum 2000 is less than minimum " + j2 + ".");
        } else if (j < j2) {
            return j2;
        } else {
            return j > 2000 ? 2000 : j;
        }
    }

    public static final boolean equalsIgnoreCaseChar(char c, char c2, boolean z) {
        if (c == c2) {
            return true;
        }
        // Without the flag, only identical chars match. With it, the upper-case forms are compared
        // first, then the lower-case forms of those, which catches letters whose upper-case forms
        // differ but fold to one lower-case letter. For example, ('a', 'A', true) is true.
        if (!z) {
            return false;
        }
        char upperCase = Character.toUpperCase(c);
        char upperCase2 = Character.toUpperCase(c2);
        if (upperCase != upperCase2 && Character.toLowerCase(upperCase) != Character.toLowerCase(upperCase2)) {
            return false;
        }
        return true;
    }

    public static List listOf(Object... objArr) {
        List list;
        if (objArr.length > 0) {
            // Arrays.asList gives a fixed-size list backed by the caller's array, so later writes
            // to the array show through it. Calling with no arguments gives the shared immutable
            // empty list.
            list = Arrays.asList(objArr);
            checkNotNullWithSuffix("asList(...)", list);
        } else {
            list = java.util.Collections.emptyList();
        }
        return list;
    }

    public static void sanitizeStackTrace(RuntimeException runtimeException) {
        String name = RuntimeSupport.class.getName();
        StackTraceElement[] stackTrace = runtimeException.getStackTrace();
        int length = stackTrace.length;
        // Index of the last RuntimeSupport frame, or -1 if there is none, in which case copying
        // from 0 keeps the whole trace.
        int i = -1;
        for (int i2 = 0; i2 < length; i2++) {
            if (name.equals(stackTrace[i2].getClassName())) {
                i = i2;
            }
        }
        runtimeException.setStackTrace(Arrays.copyOfRange(stackTrace, i + 1, length));
    }

    public static void writeText(File file, String str, Charset charset) throws IOException,
            IllegalAccessException, InvocationTargetException {
        Charset charset2 = charset;
        checkNotNullParameter("text", str);
        checkNotNullParameter("charset", charset2);
        byte[] bytes = str.getBytes(charset2);
        checkNotNullWithSuffix("getBytes(...)", bytes);
        // FileOutputStream replaces any existing content of the file.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            fileOutputStream.write(bytes);
        } catch (Throwable th) {
            // A write error is rethrown only after the finally block has closed the stream, with
            // any close error attached to it as suppressed. On success the stream is closed below,
            // and a close error propagates.
            try {
                throw th;
            } finally {
                RuntimeSupport.closeFinally(fileOutputStream, th);
            }
        }
        RuntimeSupport.closeFinally(fileOutputStream, null);
    }
}
