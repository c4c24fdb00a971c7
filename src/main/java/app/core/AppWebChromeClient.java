/*
 * Handles the page's JavaScript alert and confirm dialogs, permission requests and file inputs for
 * a WebView inside the activity held in the field. Alerts and confirms become native dialogs whose
 * listeners settle the page's JsResult, so the page's script resumes only after a button press or
 * a cancel. When the activity is finishing or destroyed, the result is cancelled at once instead.
 * For a file input, the WebView's callback is stored on the activity and a system chooser is
 * launched, whose result returns to the activity under its file-picker request code. Permission
 * requests are passed to a task run on the UI thread.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixtator.ftms.MainActivity;

public final class AppWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppWebChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult) {
        int i = 0;
        MainActivity mainActivity = this.activity;
        // No dialog is shown over a finishing or destroyed activity. Cancelling the result keeps
        // the page's script from waiting, and returning true keeps WebView from showing a dialog
        // of its own.
        if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            if (jsResult != null) {
                jsResult.cancel();
            }
            return true;
        }
        // Arabic button labels when the message holds Arabic script
        if (str2 != null) {
            int i2 = 0;
            while (i2 < str2.length()) {
                char charAt = str2.charAt(i2);
                // The scan stops at the first char in U+0600..U+06FF, with 1792 being 0x0700, the
                // exclusive end. "OK?" keeps the English label, while a single Arabic letter
                // anywhere switches it.
                if ('\u0600' <= charAt) {
                    if (charAt < 1792) {
                        i = 1;
                        break;
                    }
                }
                i2++;
            }
        }
        // A null message shows as empty text. OK confirms the JsResult through a kind 0 click
        // listener, and dismissing the dialog cancels it through a kind 0 cancel listener.
        new AlertDialog.Builder(mainActivity).setTitle("IxtaTor FTMS Pro").setMessage(str2 == null ? "" : str2).setPositiveButton(i != 0 ? "حسناً" : "OK", new DialogClickListener(0, jsResult)).setOnCancelListener(new DialogCancelListener(0, jsResult)).show();
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView webView, String str, String str2, JsResult jsResult) {
        int i = 0;
        MainActivity mainActivity = this.activity;
        // The same guard as for alerts applies, so a confirm on a dying activity reads as
        // declined.
        if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            if (jsResult != null) {
                jsResult.cancel();
            }
            return true;
        }
        if (str2 != null) {
            int i2 = 0;
            while (i2 < str2.length()) {
                char charAt = str2.charAt(i2);
                if ('\u0600' <= charAt && charAt < 1792) {
                    i = 1;
                    break;
                }
                i2++;
            }
        }
        // The positive button confirms and the negative button cancels, so the page's confirm()
        // returns true or false. Dismissing the dialog without a button also cancels.
        new AlertDialog.Builder(mainActivity).setTitle("IxtaTor FTMS Pro").setMessage(str2 == null ? "" : str2).setPositiveButton(i != 0 ? "نعم" : "OK", new DialogClickListener(1, jsResult)).setNegativeButton(i != 0 ? "إلغاء" : "Cancel", new DialogClickListener(2, jsResult)).setOnCancelListener(new DialogCancelListener(1, jsResult)).show();
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        if (permissionRequest == null) {
            return;
        }
        MainActivity mainActivity = this.activity;
        // The request and the activity are handed to a task posted to the UI thread. This method
        // itself neither grants nor denies the request.
        mainActivity.runOnUiThread(new PermissionGrantTask(permissionRequest, mainActivity));
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        boolean z = true;
        try {
            // A callback left from an earlier chooser is answered with null first, so that earlier
            // input is released before the new callback replaces it. Any exception it throws is
            // ignored.
            ValueCallback valueCallback2 = mainActivity.filePathCallback;
            if (valueCallback2 != null) {
                valueCallback2.onReceiveValue(null);
            }
        } catch (Exception unused) {
        }
        mainActivity.filePathCallback = valueCallback;
        try {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("*/*");
            // The chosen file returns through the file picker's request code.
            mainActivity.startActivityForResult(Intent.createChooser(intent, "اختر ملف التمرين / Choose File"), MainActivity.REQ_FILE_PICKER);
        } catch (Exception unused2) {
            // If no chooser can be started, the stored callback is dropped and false is returned,
            // which tells WebView the callback will not be called.
            mainActivity.filePathCallback = null;
            z = false;
        }
        return z;
    }
}
