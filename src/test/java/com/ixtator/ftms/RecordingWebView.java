package com.ixtator.ftms;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app runs in the page, in order (Robolectric's shadow keeps the last). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  public final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    synchronized (scripts) {
      scripts.add(script);
    }
    super.evaluateJavascript(script, callback);
  }
}
