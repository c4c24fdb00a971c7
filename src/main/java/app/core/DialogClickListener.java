/*
 * Dialog button listener whose kind gives the button its meaning. Kind 0 (alert OK) and kind 1
 * (confirm positive) confirm the JsResult payload, and kind 2 (confirm negative) cancels it. Any
 * other kind calls the payload as a StopCallback. The pressed-button index is never read, so one
 * listener is made for each button.
 */
package app.core;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;

    public DialogClickListener(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // A null JsResult makes the click do nothing, while a null StopCallback fails
        // checkNotNullParameter with NullPointerException. A payload of the wrong type for its
        // kind throws ClassCastException.
        switch (this.kind) {
            case 0:
                JsResult jsResult = (JsResult) this.payload;
                if (jsResult != null) {
                    jsResult.confirm();
                    return;
                }
                return;
            case 1:
                JsResult jsResult2 = (JsResult) this.payload;
                if (jsResult2 != null) {
                    jsResult2.confirm();
                    return;
                }
                return;
            case 2:
                JsResult jsResult3 = (JsResult) this.payload;
                if (jsResult3 != null) {
                    jsResult3.cancel();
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
