package app.core;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.ixtator.ftms.MainActivity;

public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final WebViewAssetLoader loader;

    public AssetWebViewClient(MainActivity mainActivity, WebViewAssetLoader webViewAssetLoader) {
        this.activity = mainActivity;
        this.loader = webViewAssetLoader;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        RuntimeSupport.checkNotNullParameter("view", webView);
        RuntimeSupport.checkNotNullParameter("request", webResourceRequest);
        // The loader returns null for URLs that match none of its paths, which leaves the request
        // to WebView's normal loading.
        return this.loader.shouldInterceptRequest(webResourceRequest.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        MainActivity mainActivity = this.activity;
        RuntimeSupport.checkNotNullParameter("view", webView);
        RuntimeSupport.checkNotNullParameter("request", webResourceRequest);
        String uri = webResourceRequest.getUrl().toString();
        RuntimeSupport.checkNotNullWithSuffix("toString(...)", uri);
        // Only URLs starting with one of the six prefixes below reach the launch code. Anything
        // else, such as an ordinary https page, returns false so the WebView navigates to it
        // itself.
        if (!TextTools.startsWithIgnoreCase(uri, "whatsapp://", false)) {
            if (!TextTools.startsWithIgnoreCase(uri, "https://wa.me/", false)) {
                if (!TextTools.startsWithIgnoreCase(uri, "https://api.whatsapp.com/", false)) {
                    if (!TextTools.startsWithIgnoreCase(uri, "tel:", false)) {
                        if (!TextTools.startsWithIgnoreCase(uri, "mailto:", false)) {
                            if (!TextTools.startsWithIgnoreCase(uri, "intent://", false)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW", webResourceRequest.getUrl());
            // An intent:// link carries its own intent; it is parsed and, as a browser does, kept
            // to browsable activities with no set component or selector.
            if (TextTools.startsWithIgnoreCase(uri, "intent://", false)) {
                intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            // The new-task flag opens the target app in a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
        } catch (Exception e) {
            if (TextTools.startsWithIgnoreCase(uri, "whatsapp://", false)) {
                try {
                    Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("https://wa.me/15555550100"));
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivity.startActivity(intent2);
                } catch (Exception unused) {
                }
            }
        }
        // True is returned even when nothing could be launched, so the WebView never tries to load
        // these schemes itself.
        return true;
    }
}
