/*
 * Checks the speech and vibration bridge the page calls. Speech goes through the activity's
 * TextToSpeech, read through its Robolectric shadow, and opens the voice engine's command window
 * while it speaks; stopping closes the window and mutes voice input briefly. Vibration strings
 * from the page are parsed into either a waveform or a single pulse.
 */
package com.ixtator.ftms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;

public class SpeechOutTest extends AppTestBase {

  MainActivity.AndroidTtsBridge tts() {
    return (MainActivity.AndroidTtsBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidTts");
  }

  @Test public void speakSaysTheTextInTheLanguageWithTheCommandWindowOpen() {
    ShadowTextToSpeech engine = shadowOf(activity.tts);
    // The greeting's language comes from the stored recogniser language, so it is stored before
    // init.
    activity.voskVoiceEngine.prefs.edit().putString("vosk_lang", "en").commit();
    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);  // the engine is ready: the launch greets
    idle(0);
    assertEquals("IxtaTor FTMS Pro", engine.getLastSpokenText());
    assertEquals(Locale.forLanguageTag("en"), engine.getCurrentLanguage());
    // Blank text is ignored: the last spoken text is still the greeting.
    tts().speak("   ", "fr");
    idle(0);
    assertEquals("IxtaTor FTMS Pro", engine.getLastSpokenText());

    tts().speak("Vitesse cinq", "fr");
    // Speaking pushes the command window more than ten seconds ahead at once, before the speech
    // itself runs on the looper.
    assertTrue(activity.voskVoiceEngine.commandWindowEnd > System.currentTimeMillis() + 10000);
    idle(0);
    assertEquals("Vitesse cinq", engine.getLastSpokenText());
    assertEquals(Locale.forLanguageTag("fr"), engine.getCurrentLanguage());
    // Each utterance is spoken in the language passed with it and replaces anything still queued.
    assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

    // The engine's progress reports keep the window open while it speaks.
    engine.getUtteranceProgressListener().onDone("u1");
    assertEquals(0L, activity.voskVoiceEngine.commandWindowEnd);
    engine.getUtteranceProgressListener().onStart("u2");
    assertTrue(activity.voskVoiceEngine.commandWindowEnd > 0L);

    // stop halts the engine, closes the command window and sets a suppression time in the future.
    tts().stop();
    idle(0);
    assertTrue(engine.isStopped());
    assertEquals(0L, activity.voskVoiceEngine.commandWindowEnd);
    assertTrue(activity.voskVoiceEngine.suppressUntil > System.currentTimeMillis());
  }

  @Test public void vibratePlaysAWaveformOrOneShot() {
    ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
    // "[50,5]" becomes a waveform with a leading 0 delay, 50 kept and 5 raised to 10, played once
    // (repeat -1).
    tts().vibrate("[50,5]");
    idle(0);
    assertArrayEquals(new long[] {0, 50, 10}, vibrator.getPattern());
    assertEquals(-1, vibrator.getRepeat());
    // A single number is trimmed and raised to 15 ms when smaller, while 40 is kept as it is.
    tts().vibrate(" 8 ");
    idle(0);
    assertEquals(15L, vibrator.getMilliseconds());
    tts().vibrate("40");
    idle(0);
    assertEquals(40L, vibrator.getMilliseconds());
    // Text that is no number falls back to 150 ms.
    tts().vibrate("buzz");
    idle(0);
    assertEquals(150L, vibrator.getMilliseconds());
  }
}
