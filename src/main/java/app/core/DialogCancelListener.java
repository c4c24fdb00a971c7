/*
 * Dialog cancel listener whose behaviour depends on its kind. Kinds 0 and 1, used by the alert and
 * confirm dialogs, cancel the JsResult payload. Any other kind treats the payload as a
 * StopCallback and calls it.
 */
package app.core;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object payload;

    public DialogCancelListener(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // The payload must match the type its kind expects, or the cast throws ClassCastException.
        // A null JsResult is ignored, but a null StopCallback fails the checkNotNullParameter
        // check with NullPointerException.
        switch (this.kind) {
            case 0:
                JsResult jsResult = (JsResult) this.payload;
                if (jsResult != null) {
                    jsResult.cancel();
                    return;
                }
                return;
            case 1:
                JsResult jsResult2 = (JsResult) this.payload;
                if (jsResult2 != null) {
                    jsResult2.cancel();
                    return;
                }
                return;
            default:
                StopCallback stopCallback = (StopCallback) this.payload;
                RuntimeSupport.checkNotNullParameter("$stopHrScan", stopCallback);
                stopCallback.stop();
                return;
        }
    }
}
