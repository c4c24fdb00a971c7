/*
 * Holds the platform SDK level, read once at class load, so it is null rather than an error where
 * android.os.Build cannot be reached.
 */
package app.core;

public abstract class SdkVersion {
    public static final Integer sdkInt;

    // Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive
    static {
        Integer num;
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (value instanceof Integer) {
                num = (Integer) value;
            } else {
                num = null;
            }
        } catch (Throwable e) {
            num = null;
        }
        // Zero or negative levels are also reported as null.
        sdkInt = num != null && num.intValue() > 0 ? num : null;
    }
}
