/*
 * Runnable posted to run one activity action, selected by mode. Mode 0 evaluates a raw script in
 * the WebView. Modes 1 and 3 pass the text, quoted as a JSON string, to the page's trial-update
 * hook. Mode 2 opens the text as a URL in an external viewer. Any other mode parses the text as a
 * vibration pattern. Every branch except mode 0 swallows its exceptions, so a failure there is
 * silent.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.WebView;

import com.ixtator.ftms.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainThreadTask implements Runnable {

    public final int mode;
    public final String text;
    public final MainActivity activity;
    public MainThreadTask(MainActivity activity, String res, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = res;
    }

    /**
     * The two-argument form always yields mode 2, so the text is treated as a URL to open.
     */
    public MainThreadTask(MainActivity activity, String outStr) {
        this.mode = 2;
        this.text = outStr;
        this.activity = activity;
    }


    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final String script = this.text;
        switch (this.mode) {
            case 0:
                RuntimeSupport.checkNotNullParameter("this$0", activity);
                RuntimeSupport.checkNotNullParameter("$script", script);
                // Mode 0 has no try block; if webView is still null, throwUninitialized raises an
                // error to the caller of run.
                WebView evalWebView = activity.webView;
                if (evalWebView != null) {
                    evalWebView.evaluateJavascript(script, null);
                    return;
                } else {
                    RuntimeSupport.throwUninitialized("webView");
                    throw null;
                }
            case 1:
                RuntimeSupport.checkNotNullParameter("this$0", activity);
                RuntimeSupport.checkNotNullParameter("$res", script);
                try {
                    WebView callbackWebView = activity.webView;
                    // JSONObject.quote adds the surrounding double quotes and escapes quotes,
                    // backslashes and control characters, so arbitrary text becomes one valid JS
                    // string argument.
                    String quotedOut = JSONObject.quote(script);
                    if (callbackWebView != null) {
                        callbackWebView.evaluateJavascript("window.onIxtaTorTrialUpdate && window.onIxtaTorTrialUpdate(" + quotedOut + ")", null);
                    } else {
                        RuntimeSupport.throwUninitialized("webView");
                        throw null;
                    }
                } catch (Exception ignored) {
                }
                return;
            case 2:
                RuntimeSupport.checkNotNullParameter("$url", script);
                RuntimeSupport.checkNotNullParameter("this$0", activity);
                try {
                    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(script));
                    // NEW_TASK lets the viewer start as its own task, separate from this
                    // activity's task.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(browserIntent);
                } catch (Exception ignored2) {
                }
                return;
            case 3:
                RuntimeSupport.checkNotNullParameter("this$0", activity);
                RuntimeSupport.checkNotNullParameter("$outStr", script);
                try {
                    WebView joinWebView = activity.webView;
                    String quotedJoin = JSONObject.quote(script);
                    if (joinWebView != null) {
                        joinWebView.evaluateJavascript("window.onIxtaTorTrialUpdate && window.onIxtaTorTrialUpdate(" + quotedJoin + ")", null);
                    } else {
                        RuntimeSupport.throwUninitialized("webView");
                        throw null;
                    }
                } catch (Exception ignored3) {
                }
                return;
            default:
                RuntimeSupport.checkNotNullParameter("this$0", activity);
                RuntimeSupport.checkNotNullParameter("$jsonPattern", script);
                try {
                    // The cast is guarded with instanceof, so a missing or unexpected service
                    // skips vibration instead of throwing.
                    Object systemService = activity.getSystemService("vibrator");
                    Vibrator vb = (systemService instanceof Vibrator) ? (Vibrator) systemService : null;
                    if (vb != null) {
                        // Leading and trailing whitespace is trimmed first, so " [100,50]" is
                        // still recognised as an array.
                        String cleanJsonPattern = TextTools.trimWhitespace(script).toString();
                        boolean isArrayPattern = TextTools.startsWithIgnoreCase(cleanJsonPattern, "[", false);
                        if (isArrayPattern) {
                            JSONArray rawArray = new JSONArray(cleanJsonPattern);
                            // The extra leading 0 is the initial off delay, so the first array
                            // entry is an on-time. For example "[100, 50, 200]" gives {0, 100, 50,
                            // 200}: buzz 100 ms, pause 50, buzz 200. A non-numeric entry becomes
                            // 120 and anything under 10 is raised to 10.
                            long[] p = new long[rawArray.length() + 1];
                            p[0] = 0;
                            int end = rawArray.length();
                            for (int i = 0; i < end; i++) {
                                p[i + 1] = RuntimeSupport.coerceAtLeast(rawArray.optLong(i, 120L), 10L);
                            }
                            // A repeat index of -1 plays the waveform once.
                            vb.vibrate(VibrationEffect.createWaveform(p, -1));
                        } else {
                            // A plain number is a single buzz length: "abc" falls back to 150 ms,
                            // and "5" is raised to the 15 ms floor.
                            Long parsedDuration = TextNumbers.parseLongOrNull(cleanJsonPattern);
                            long duration = parsedDuration != null ? parsedDuration.longValue() : 150L;
                            vb.vibrate(VibrationEffect.createOneShot(RuntimeSupport.coerceAtLeast(duration, 15L), VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                        return;
                    }
                    return;
                } catch (Exception ignored4) {
                    return;
                }
        }
    }
}
