package app.core;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that MainActivity shows the page in.
 */
public final class AppWebView extends WebView {
    public AppWebView(Context context) {
        super(context);
    }
}
