/*
 * Ties text-to-speech progress to the voice engine's command window. The window opens when an
 * utterance starts and closes when it finishes or fails. Each callback swallows any exception, so
 * a failing engine call never escapes the callback.
 */
package app.core;

import android.speech.tts.UtteranceProgressListener;

import com.ixtator.ftms.MainActivity;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final MainActivity activity;

    public TtsProgressListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onError(String str) {
        try {
            this.activity.voskVoiceEngine.setCommandWindow(false);
        } catch (Exception unused) {
        }
    }

    @Override
    public final void onError(String str, int i) {
        try {
            this.activity.voskVoiceEngine.setCommandWindow(false);
        } catch (Exception unused) {
        }
    }

    @Override
    public final void onDone(String str) {
        try {
            this.activity.voskVoiceEngine.setCommandWindow(false);
        } catch (Exception unused) {
        }
    }

    @Override
    public final void onStart(String str) {
        try {
            this.activity.voskVoiceEngine.setCommandWindow(true);
        } catch (Exception unused) {
        }
    }
}
