/*
 * Single-method callback taking a string, a boxed Boolean and a second string.
 */
package app.core;

public interface DownloadDoneCallback {
    void onDone(String str, Boolean bool, String str2);
}
