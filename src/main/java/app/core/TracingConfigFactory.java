/*
 * Creates a fresh, unconfigured TracingConfig.Builder for WebView tracing.
 */
package app.core;

import android.webkit.TracingConfig;

public abstract class TracingConfigFactory {
    public static TracingConfig.Builder newTracingBuilder() {
        return new TracingConfig.Builder();
    }
}
