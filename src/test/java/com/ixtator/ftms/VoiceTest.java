/*
 * Tests the offline voice path: the Vosk and speech bridges, the model downloads they trigger and
 * the parsing of recogniser output into commands. Before each test a local model server is started
 * on the test resources folder and its address is written into the app's meta-data, so downloads
 * go to it; the server is closed after each test. Models land in per-language folders under
 * vosk_models in the app's files directory, which the tests inspect directly.
 */
package com.ixtator.ftms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;

import app.core.SerializablePair;
import app.core.VoskModelManager;

import com.ixtator.stubs.ModelServerStub;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VoiceTest extends AppTestBase {
  ModelServerStub models;
  File modelsDir;

  @Before public void modelServer() throws Exception {
    // The server serves model archives from the /models test resource folder.
    Path folder = Paths.get(getClass().getResource("/models").toURI());
    models = new ModelServerStub(folder);
    // The setting that points the model downloads at the stand-in.
    PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    info.applicationInfo.metaData.putString("com.ixtator.ftms.VOSK_MODEL_BASE_URL", models.baseUrl());
    // Where the app unpacks each language's model.
    modelsDir = new File(activity.getFilesDir(), "vosk_models");
  }

  @After public void stopServer() {
    models.close();
  }

  MainActivity.AndroidVoskBridge vosk() {
    return (MainActivity.AndroidVoskBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidVosk");
  }

  MainActivity.AndroidSpeechBridge speech() {
    return (MainActivity.AndroidSpeechBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidSpeech");
  }

  @Test public void listeningDownloadsTheMissingModelThenStartsTheRecogniser() throws Exception {
    grant(Manifest.permission.RECORD_AUDIO);
    // Starting speech in French with no model present first downloads it.
    speech().start("fr");
    await(() -> lastCall("__onVpError") != null);
    assertTrue(calls("__onVoskProgress").contains("__onVoskProgress('fr', 88);"));
    assertTrue(calls("__onVoskProgress").contains("__onVoskProgress('fr', 100);"));
    assertEquals("__onVoskDownloadDone('fr', true, '');", lastCall("__onVoskDownloadDone"));
    // A finished download leaves a .ready marker and the unpacked conf/model.conf.
    assertTrue(new File(modelsDir, "fr/.ready").exists());
    assertTrue(new File(modelsDir, "fr/conf/model.conf").exists());
    // No registry serves a real model, so loading the test archive fails, the same everywhere.
    assertEquals("__onVpError('vosk-error');", lastCall("__onVpError"));
    // After the load error the engine is not listening, and stop keeps it that way.
    await(() -> !activity.voskVoiceEngine.listening.get());

    speech().stop();
    idle(0);
    assertFalse(activity.voskVoiceEngine.listening.get());
  }

  @Test public void withoutTheMicrophoneItIsAskedFor() {
    speech().start("fr");
    idle(0);
    // Without RECORD_AUDIO, start reports 'not-allowed' and asks for the permission.
    assertEquals("__onNativeSpeechError('not-allowed');", lastCall("__onNativeSpeechError"));
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test public void downloadsThatFailLeaveNothingBehind() throws Exception {
    MainActivity.AndroidVoskBridge vosk = vosk();
    vosk.downloadModel("ar");  // the server has no Arabic archive
    await(() -> lastCall("__onVoskDownloadDone") != null);
    assertEquals("__onVoskDownloadDone('ar', false, 'HTTP 404');", lastCall("__onVoskDownloadDone"));
    // A failed download removes the language folder.
    assertFalse(new File(modelsDir, "ar").exists());

    vosk.downloadModel("en");  // an archive without conf/
    await(() -> calls("__onVoskDownloadDone").size() == 2);
    assertEquals("__onVoskDownloadDone('en', false, 'Invalid model archive');", lastCall("__onVoskDownloadDone"));
    assertFalse(new File(modelsDir, "en").exists());
    // The downloading flag is cleared after failures, so a later download is not refused as busy.
    assertFalse(activity.voskVoiceEngine.downloading.get());
  }

  @Test public void statusLanguageModeAndDelete() throws Exception {
    MainActivity.AndroidVoskBridge vosk = vosk();
    vosk.setLang("de");
    vosk.setMode("voiceprint");
    JSONObject status = new JSONObject(vosk.getStatusJson());
    // setLang("de") leaves the language at "fr" while the mode is kept; "fr" is false as no model
    // is present yet.
    assertEquals("fr", status.getString("lang"));
    assertEquals("voiceprint", status.getString("mode"));
    assertFalse(status.getBoolean("fr"));

    vosk.downloadModel("fr");
    vosk.downloadModel("en");  // one download at a time
    await(() -> calls("__onVoskDownloadDone").size() == 2);
    // Only one download runs at a time: the second is refused at once with 'busy', so its answer
    // comes before the French one.
    assertEquals("__onVoskDownloadDone('en', false, 'busy');", calls("__onVoskDownloadDone").get(0));
    assertTrue(new JSONObject(vosk.getStatusJson()).getBoolean("fr"));

    File outside = new File(activity.getFilesDir(), "keep");
    assertTrue(new File(outside, "x").mkdirs());
    vosk.deleteModel("../keep");
    // A name that climbs out of vosk_models deletes nothing; the folder beside it survives.
    assertTrue(outside.exists());
    vosk.deleteModel("fr");
    idle(0);
    assertFalse(new File(modelsDir, "fr").exists());
    // A present model is deleted and the deletion reported to the page.
    assertEquals("__onVoskDownloadDone(\"fr\", true, 'deleted');", lastCall("__onVoskDownloadDone"));
  }

  @Test public void recogniserResultsBecomeCommands() {
    // parseResult returns the command and a confidence percentage; without word confidences, as
    // here, it is 88.
    assertEquals(new SerializablePair("START", 88), VoskModelManager.parseResult("{\"text\":\"démarrer\"}", "fr"));
    // Word confidences of 0.9 give 90.
    assertEquals(new SerializablePair("5", 90), VoskModelManager.parseResult(
        "{\"text\":\"vitesse cinq\",\"result\":[{\"word\":\"vitesse\",\"conf\":0.9},{\"word\":\"cinq\",\"conf\":0.9}]}", "fr"));
    assertEquals(new SerializablePair("12", 88), VoskModelManager.parseResult("{\"text\":\"speed twelve\"}", "en"));
    // The 0.1 of "[unk]" does not lower the result: the confidence comes from "faster" alone, 0.75
    // giving 75.
    assertEquals(new SerializablePair("UP", 75), VoskModelManager.parseResult(
        "{\"text\":\"faster [unk]\",\"result\":[{\"word\":\"faster\",\"conf\":0.75},{\"word\":\"[unk]\",\"conf\":0.1}]}", "en"));
    // A confidence of 1.0 gives 99, not 100.
    assertEquals(new SerializablePair("STOP", 99), VoskModelManager.parseResult(
        "{\"text\":\"توقف\",\"result\":[{\"word\":\"توقف\",\"conf\":1.0}]}", "ar"));
    // Nothing comes back for unknown words only, for a confidence of 0.6, for a phrase with no
    // command, or for text that is not JSON.
    assertNull(VoskModelManager.parseResult("{\"text\":\"[unk]\"}", "fr"));
    assertNull(VoskModelManager.parseResult("{\"text\":\"stop\",\"result\":[{\"word\":\"stop\",\"conf\":0.6}]}", "en"));
    assertNull(VoskModelManager.parseResult("{\"text\":\"bonjour\"}", "fr"));
    assertNull(VoskModelManager.parseResult("not json", "fr"));
    // An unknown language uses the French table.
    assertEquals("DOWN", VoskModelManager.lookupCommand("moins", "de"));
    // An English lookup does not fall back to the French table.
    assertNull(VoskModelManager.lookupCommand("moins", "en"));
  }

  @Test public void muteBrieflyHoldsVoiceInputWithinItsBounds() {
    MainActivity.AndroidVoiceprintBridge voiceprint = (MainActivity.AndroidVoiceprintBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidVoiceprint");
    long before = System.currentTimeMillis();
    // 50000 ms is cut to 7000 ms from now.
    voiceprint.muteBriefly(50000);
    long until = activity.voskVoiceEngine.suppressUntil;
    assertTrue(until >= before + 7000 && until <= System.currentTimeMillis() + 7000);
    voiceprint.muteBriefly(10);  // never shortens a longer hold
    assertEquals(until, activity.voskVoiceEngine.suppressUntil);
  }
}
