package app.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import com.ixtator.ftms.MainActivity;

import java.io.File;
import java.io.OutputStream;
import java.util.regex.Pattern;

// Exposes saveAndShare(filename, mimeType, content) to JS: saves the content into
// Downloads/IxtaTor (API 29+) or the app's downloads folder otherwise.
// Returns "ok:<path>" or "error:<message>".
public final class FileSaveBridge {
    public final MainActivity activity;

    public FileSaveBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final String saveAndShare(String filename, String mimeType, String content) {
        RuntimeSupport.checkNotNullParameter("filename", filename);
        RuntimeSupport.checkNotNullParameter("mimeType", mimeType);
        RuntimeSupport.checkNotNullParameter("content", content);
        try {
            // Anything outside letters, digits, dot, underscore and hyphen becomes "_", e.g. "run
            // 1/a.csv" becomes "run_1_a.csv", keeping separators out of the name.
            String safeName = Pattern.compile("[^a-zA-Z0-9._-]").matcher(filename).replaceAll("_");
            String safeMime = TextTools.isBlankText(mimeType) ? "application/octet-stream" : mimeType;
            MainActivity ctx = this.activity;
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put("_display_name", safeName);
                values.put("mime_type", safeMime);
                values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/IxtaTor");
                // A pending entry stays hidden from other apps until is_pending is set back to 0
                // after the write.
                values.put("is_pending", 1);
                ContentResolver resolver = ctx.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return "error:insert";
                OutputStream stream = resolver.openOutputStream(uri);
                if (stream != null) {
                    try {
                        byte[] bytes = content.getBytes(Charsets.UTF_8);
                        RuntimeSupport.checkNotNullWithSuffix("getBytes(...)", bytes);
                        stream.write(bytes);
                        stream.flush();
                    } catch (Throwable t) {
                        // The stream is closed before the error is turned into an "error:" result.
                        try { RuntimeSupport.closeFinally(stream, t); } catch (Exception ignored) {}
                        String m = t.getMessage(); return "error:" + (m == null ? "unknown" : m);
                    }
                    RuntimeSupport.closeFinally(stream, null);
                }
                values.clear();
                values.put("is_pending", 0);
                resolver.update(uri, values, null, null);
                // JavascriptInterface calls arrive off the main thread, so the follow-up task is
                // posted to the UI thread.
                ctx.runOnUiThread(new ModelDownloadTask(ctx, safeName, safeMime, uri, 0));
                return "ok:Downloads/IxtaTor/" + safeName;
            }
            // getExternalFilesDir returns null when external storage is unavailable; internal
            // storage is used then.
            File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) dir = ctx.getFilesDir();
            File file = new File(dir, safeName);
            RuntimeSupport.writeText(file, content, Charsets.UTF_8);
            return "ok:" + file.getAbsolutePath();
        } catch (Exception e) {
            String m = e.getMessage();
            return "error:" + (m == null ? "unknown" : m);
        }
    }
}
