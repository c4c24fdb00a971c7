/*
 * Reports a finished model download to the page through window.__onVoskDownloadDone, passing the
 * first string, the flag and the cleaned message. The && guard skips the call when the page has
 * not defined that function. After a successful download, if the activity is listening, the engine
 * mode is "vosk" and the saved language equals the first string, an ActivityActionTask with code
 * 14 is posted to the main handler.
 */
package com.ixtator.ftms;


import app.core.ActivityActionTask;
import app.core.DownloadDoneCallback;
import app.core.LambdaBase;
import app.core.RuntimeSupport;
import app.core.TextTools;
import app.core.VoskModelManager;

public final class VoskDownloadCallback extends LambdaBase implements DownloadDoneCallback {
    public final MainActivity activity;

    public VoskDownloadCallback(MainActivity mainActivity) {
        super(3);
        this.activity = mainActivity;
    }

    @Override
    public final void onDone(String str, Boolean bool, String str2) {
        // A null flag throws NullPointerException when it is unboxed.
        boolean booleanValue = bool.booleanValue();
        // Single quotes are removed from the message and backslashes and line breaks escaped,
        // because it is placed inside a single-quoted JS string literal.
        String script = "window.__onVoskDownloadDone && window.__onVoskDownloadDone('" + str + "', " + booleanValue
                + ", '" + TextTools.replaceAll(str2, "'", "").replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") + "');";
        // A message such as "it's ready" reaches the page as "its ready".
        MainActivity mainActivity = this.activity;
        mainActivity.evaluateJs(script);
        if (booleanValue) {
            if (mainActivity.speechListening) {
                VoskModelManager engine = mainActivity.voskVoiceEngine;
                String mode = engine.prefs.getString("voice_engine_mode", "vosk");
                // A missing mode preference counts as "vosk".
                if (RuntimeSupport.areEqual(mode == null ? "vosk" : mode, "vosk")) {
                    if (RuntimeSupport.areEqual(engine.getSavedLanguage(), str)) {
                        mainActivity.mainHandler.post(new ActivityActionTask(mainActivity, 14));
                    }
                }
            }
        }
    }
}
