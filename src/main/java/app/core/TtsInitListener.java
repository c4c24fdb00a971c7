/*
 * Connects text-to-speech startup to launch completion by posting ActivityActionTask code 5 to the
 * main handler on success. Any other status posts nothing, so onLaunchReady is not reached through
 * this path. An exception while attaching the progress listener is ignored, and the post still
 * happens.
 */
package app.core;

import android.speech.tts.TextToSpeech;

import com.ixtator.ftms.MainActivity;


public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TtsInitListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int status) {
        MainActivity this_ = this.activity;
        RuntimeSupport.checkNotNullParameter("this$0", this_);
        // On success, attach the progress listener, then end the launch (greeting, voice mode).
        if (status == TextToSpeech.SUCCESS) {
            try {
                TextToSpeech ttsObj = this_.tts;
                if (ttsObj != null) {
                    ttsObj.setOnUtteranceProgressListener(new TtsProgressListener(this_));
                }
            } catch (Exception unused) {
            }
            this_.mainHandler.post(new ActivityActionTask(this_, 5));
        }
    }
}
