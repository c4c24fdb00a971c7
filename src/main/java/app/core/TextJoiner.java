/*
 * Concatenates two strings through a StringBuilder.
 */
package app.core;

public abstract class TextJoiner {
    public static String concat(String str, String str2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        return sb.toString();
    }
}
