/*
 * Drives offline Vosk voice commands in French, English and Arabic. It stores the chosen language
 * in shared preferences, checks whether that language's model is on disk, and starts a download on
 * a worker thread when it is missing. Grammars built at class load limit the recognizer to command
 * words. parseResult then maps heard text through lookupCommand to START, STOP, UP, DOWN or a
 * number. Command-window and suppression deadlines are volatile timestamps that other threads can
 * read.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioRecord;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;

public final class VoskModelManager {
    /**
     * Language code to model archive URL; its keys are the only accepted languages, and
     * getSavedLanguage and loadModel fall back to fr for any other code.
     */
    public static final Map LANGUAGE_MODELS;
    // JSON grammars handed to the recognizer, one per language
    public static final String FR_GRAMMAR;
    public static final String EN_GRAMMAR;
    public static final String AR_GRAMMAR;
    public Model model;
    public AudioRecord recorder;
    public Thread recordThread;
    public final Context context;
    public final SharedPreferences prefs;
    /**
     * Cleared by stopRecording; atomic because the flag is shared across threads.
     */
    public final AtomicBoolean listening = new AtomicBoolean(false);
    /**
     * Claimed with compareAndSet in loadModel; while it is set, another loadModel call gets a busy
     * reply.
     */
    public final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Epoch millis at which the command window closes; 0 means closed.
     */
    public volatile long commandWindowEnd = 0;
    /**
     * Epoch millis of the suppression deadline; extendSuppression only ever moves it later.
     */
    public volatile long suppressUntil = 0;
    public volatile long lastHeard = 0;
    /**
     * Set true both by extendSuppression and by opening the command window.
     */
    public volatile boolean commandActive = false;
    public String modelLanguage;

    public VoskModelManager(Context context) {
        this.context = context;
        // Private preference file; the language is kept under vosk_lang.
        this.prefs = context.getSharedPreferences("sr_vosk_v1", Context.MODE_PRIVATE);
        try {
            // Lowering the native log level is best effort; any Throwable, errors included, is
            // ignored so construction still succeeds.
            LibVosk.setLogLevel(LogLevel.WARNINGS);
        } catch (Throwable th) {
        }
    }

    public final String getSavedLanguage() {
        String strString = this.prefs.getString("vosk_lang", "fr");
        if (strString == null) {
            strString = "fr";
        }
        // Falls back to fr when the value is unset or not a LANGUAGE_MODELS key; for example, a
        // stored de yields fr.
        return LANGUAGE_MODELS.containsKey(strString) ? strString : "fr";
    }

    public final boolean isModelReady(String str) {
        RuntimeSupport.checkNotNullParameter("lang", str);
        // A model lives in filesDir/vosk_models/<lang> and counts as ready only when both the
        // .ready marker and conf exist, so a folder without the marker is treated as missing.
        File file = new File(new File(this.context.getFilesDir(), "vosk_models"), str);
        return new File(file, ".ready").exists() && new File(file, "conf").exists();
    }

    public final void extendSuppression(int i) {
        // coerceInInt bounds the duration to 100..7000 ms before it is added to the clock; for
        // example, 20000 gives now+7000 and 50 gives now+100.
        long jCoerceInInt = RuntimeSupport.coerceInInt(i, 100, 7000) + System.currentTimeMillis();
        // Only extends: a shorter request never pulls an existing deadline earlier.
        if (jCoerceInInt > this.suppressUntil) {
            this.suppressUntil = jCoerceInInt;
        }
        this.commandActive = true;
    }

    public final void setCommandWindow(boolean z) {
        // Closing clears the window end and also sets a suppression of at least 550 ms from now.
        if (!z) {
            this.commandWindowEnd = 0L;
            extendSuppression(550);
            return;
        }
        // Opening sets the end 12 seconds ahead and leaves suppressUntil as it is.
        this.commandWindowEnd = System.currentTimeMillis() + 12000;
        this.commandActive = true;
    }

    public final void stopRecording() {
        // The flag is cleared before the recorder stops, so any thread checking listening sees the
        // stop first.
        this.listening.set(false);
        try {
            AudioRecord audioRecord = this.recorder;
            if (audioRecord != null) {
                // Exceptions from stop, such as IllegalStateException on an uninitialised
                // recorder, are ignored.
                audioRecord.stop();
            }
        } catch (Exception e) {
        }
        try {
            Thread thread = this.recordThread;
            if (thread != null) {
                // Waits at most 500 ms; a thread still running after that is dropped from the
                // field but not interrupted.
                thread.join(500L);
            }
        } catch (Exception e2) {
        }
        this.recordThread = null;
    }

    static {
        // Three languages, each mapped to its model archive URL.
        SerializablePair[] serializablePairArr = {new SerializablePair("fr", "https://alphacephei.com/vosk/models/vosk-model-small-fr-0.22.zip"), new SerializablePair("en", "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip"), new SerializablePair("ar", "https://alphacephei.com/vosk/models/vosk-model-small-ar-tn-0.1-linto.zip")};
        LANGUAGE_MODELS = UtilsKt.mapOf(serializablePairArr);
        // Each grammar lists the words the recognizer may return, plus [unk] for anything else;
        // multi-word numbers such as dix sept are single phrases. The word vitesse is in the
        // grammar but not in the lookup table, because parseResult strips it as a prefix.
        String string = new JSONArray(RuntimeSupport.listOf("start", "démarrer", "go", "stop", "arrêt", "arrêter", "pause", "plus", "vite", "moins", "doucement", "vitesse", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf", "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize", "dix sept", "dix huit", "dix neuf", "vingt", "[unk]")).toString();
        RuntimeSupport.checkNotNullWithSuffix("toString(...)", string);
        FR_GRAMMAR = string;
        String string2 = new JSONArray(RuntimeSupport.listOf("start", "go", "stop", "pause", "plus", "faster", "up", "minus", "slower", "down", "speed", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen", "twenty", "[unk]")).toString();
        RuntimeSupport.checkNotNullWithSuffix("toString(...)", string2);
        EN_GRAMMAR = string2;
        String string3 = new JSONArray(RuntimeSupport.listOf("ابدأ", "شغل", "انطلق", "قف", "توقف", "ستوب", "زيد", "أسرع", "نقص", "أبطأ", "سرعة", "واحد", "اثنين", "اثنان", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة", "عشرة", "احد عشر", "اثنا عشر", "ثلاثة عشر", "أربعة عشر", "خمسة عشر", "ستة عشر", "سبعة عشر", "ثمانية عشر", "تسعة عشر", "عشرين", "[unk]")).toString();
        RuntimeSupport.checkNotNullWithSuffix("toString(...)", string3);
        AR_GRAMMAR = string3;
    }

    // Maps a spoken phrase to a command (START, STOP, UP, DOWN) or a number; French is the fallback language
    public static String lookupCommand(String str, String str2) {
        Map map;
        // Any code other than en or ar takes the French table.
        if (RuntimeSupport.areEqual(str2, "en")) {
            map = UtilsKt.mapOf(new SerializablePair("start", "START"), new SerializablePair("go", "START"), new SerializablePair("stop", "STOP"), new SerializablePair("pause", "STOP"), new SerializablePair("plus", "UP"), new SerializablePair("faster", "UP"), new SerializablePair("up", "UP"), new SerializablePair("minus", "DOWN"), new SerializablePair("slower", "DOWN"), new SerializablePair("down", "DOWN"), new SerializablePair("one", "1"), new SerializablePair("two", "2"), new SerializablePair("three", "3"), new SerializablePair("four", "4"), new SerializablePair("five", "5"), new SerializablePair("six", "6"), new SerializablePair("seven", "7"), new SerializablePair("eight", "8"), new SerializablePair("nine", "9"), new SerializablePair("ten", "10"), new SerializablePair("eleven", "11"), new SerializablePair("twelve", "12"), new SerializablePair("thirteen", "13"), new SerializablePair("fourteen", "14"), new SerializablePair("fifteen", "15"), new SerializablePair("sixteen", "16"), new SerializablePair("seventeen", "17"), new SerializablePair("eighteen", "18"), new SerializablePair("nineteen", "19"), new SerializablePair("twenty", "20"));
        } else if (RuntimeSupport.areEqual(str2, "ar")) {
            // Several spellings map to one result; for example, both أسرع and اسرع give UP.
            map = UtilsKt.mapOf(new SerializablePair("ابدأ", "START"), new SerializablePair("ابدا", "START"), new SerializablePair("شغل", "START"), new SerializablePair("انطلق", "START"), new SerializablePair("قف", "STOP"), new SerializablePair("توقف", "STOP"), new SerializablePair("ستوب", "STOP"), new SerializablePair("زيد", "UP"), new SerializablePair("أسرع", "UP"), new SerializablePair("اسرع", "UP"), new SerializablePair("نقص", "DOWN"), new SerializablePair("أبطأ", "DOWN"), new SerializablePair("ابطا", "DOWN"), new SerializablePair("واحد", "1"), new SerializablePair("اثنين", "2"), new SerializablePair("اثنان", "2"), new SerializablePair("زوج", "2"), new SerializablePair("ثلاثة", "3"), new SerializablePair("ثلاثه", "3"), new SerializablePair("أربعة", "4"), new SerializablePair("اربعة", "4"), new SerializablePair("اربعه", "4"), new SerializablePair("خمسة", "5"), new SerializablePair("خمسه", "5"), new SerializablePair("ستة", "6"), new SerializablePair("سته", "6"), new SerializablePair("سبعة", "7"), new SerializablePair("سبعه", "7"), new SerializablePair("ثمانية", "8"), new SerializablePair("ثمانيه", "8"), new SerializablePair("تسعة", "9"), new SerializablePair("تسعه", "9"), new SerializablePair("عشرة", "10"), new SerializablePair("عشره", "10"), new SerializablePair("احد عشر", "11"), new SerializablePair("احداش", "11"), new SerializablePair("اثنا عشر", "12"), new SerializablePair("طناش", "12"), new SerializablePair("ثلاثة عشر", "13"), new SerializablePair("ثلطاش", "13"), new SerializablePair("أربعة عشر", "14"), new SerializablePair("اربعطاش", "14"), new SerializablePair("خمسة عشر", "15"), new SerializablePair("خمسطاش", "15"), new SerializablePair("ستة عشر", "16"), new SerializablePair("سطاش", "16"), new SerializablePair("سبعة عشر", "17"), new SerializablePair("ثمانية عشر", "18"), new SerializablePair("تسعة عشر", "19"), new SerializablePair("عشرين", "20"));
        } else {
            map = UtilsKt.mapOf(new SerializablePair("start", "START"), new SerializablePair("démarrer", "START"), new SerializablePair("go", "START"), new SerializablePair("stop", "STOP"), new SerializablePair("arrêt", "STOP"), new SerializablePair("arrêter", "STOP"), new SerializablePair("pause", "STOP"), new SerializablePair("plus", "UP"), new SerializablePair("vite", "UP"), new SerializablePair("moins", "DOWN"), new SerializablePair("doucement", "DOWN"), new SerializablePair("un", "1"), new SerializablePair("deux", "2"), new SerializablePair("trois", "3"), new SerializablePair("quatre", "4"), new SerializablePair("cinq", "5"), new SerializablePair("six", "6"), new SerializablePair("sept", "7"), new SerializablePair("huit", "8"), new SerializablePair("neuf", "9"), new SerializablePair("dix", "10"), new SerializablePair("onze", "11"), new SerializablePair("douze", "12"), new SerializablePair("treize", "13"), new SerializablePair("quatorze", "14"), new SerializablePair("quinze", "15"), new SerializablePair("seize", "16"), new SerializablePair("dix sept", "17"), new SerializablePair("dix huit", "18"), new SerializablePair("dix neuf", "19"), new SerializablePair("vingt", "20"));
        }
        // Exact key match only, so the phrase must already be trimmed and lowercased: dix sept
        // gives 17, but dix-sept or an unlisted word gives null.
        return (String) map.get(str);
    }

    // Turns a recognizer JSON result into (command, confidence 72..99), or null when empty, unsure or unknown
    public static final SerializablePair parseResult(String str, String str2) {
        double dOptDouble;
        try {
            // Malformed JSON, or any exception in the steps below, ends in null through the catch.
            JSONObject jSONObject = new JSONObject(str);
            String strOptString = jSONObject.optString("text", "");
            RuntimeSupport.checkNotNullWithSuffix("optString(...)", strOptString);
            String string = TextTools.trimWhitespace(strOptString).toString();
            // Empty text, or text that is only [unk], means nothing usable was heard.
            if (string.length() == 0 || RuntimeSupport.areEqual(string, "[unk]")) {
                return null;
            }
            JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("result");
            // Without a per-word result array, the confidence defaults to 0.88.
            if (jSONArrayOptJSONArray == null || jSONArrayOptJSONArray.length() <= 0) {
                dOptDouble = 0.88d;
            } else {
                int length = jSONArrayOptJSONArray.length();
                double d = 0.0d;
                int i = 0;
                // Averages conf over words that are non-empty and not [unk]; a word without conf
                // counts as 0.85. For example, confs 0.9 and 0.6 average 0.75, which passes the
                // 0.72 floor.
                for (int i2 = 0; i2 < length; i2++) {
                    JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i2);
                    if (jSONObjectOptJSONObject != null) {
                        String strOptString2 = jSONObjectOptJSONObject.optString("word", "");
                        if (!RuntimeSupport.areEqual(strOptString2, "[unk]")) {
                            RuntimeSupport.checkNotNull(strOptString2);
                            if (strOptString2.length() != 0) {
                                i++;
                                d += jSONObjectOptJSONObject.optDouble("conf", 0.85d);
                            }
                        }
                    }
                }
                // Every entry was [unk], empty or not an object, so there is nothing to score.
                if (i == 0) {
                    return null;
                }
                dOptDouble = d / i;
                // Averages below 0.72 are rejected as unsure, which keeps the returned confidence
                // from falling under 72.
                if (dOptDouble < 0.72d) {
                    return null;
                }
            }
            // Replaces [unk] tokens inside the text with spaces, collapses whitespace runs to one
            // space and trims; for example, plus [unk]  vite becomes plus vite.
            String strTrim = TextTools.trimWhitespace(Pattern.compile("\\s+").matcher(TextTools.replaceAll(string, "[unk]", " ")).replaceAll(" ")).toString();
            // Locale.ROOT keeps lowercasing independent of the device locale, such as Turkish
            // dotted and dotless i.
            String lowerCase = strTrim.toLowerCase(Locale.ROOT);
            RuntimeSupport.checkNotNullWithSuffix("toLowerCase(...)", lowerCase);
            // Strips the leading vitesse, speed or Arabic speed-word prefixes, each tried once in
            // a fixed order, so vitesse douze is looked up as douze and gives 12. A lone speed has
            // no trailing space, stays as it is and finds no entry.
            String strTrim2 = TextTools.trimWhitespace(TextTools.removePrefix("سرعه ", TextTools.removePrefix("سرعة ", TextTools.removePrefix("speed ", TextTools.removePrefix("vitesse ", lowerCase))))).toString();
            // Text made only of several [unk] tokens, such as [unk] [unk], passes the first check
            // but is empty here.
            if (strTrim2.length() == 0) {
                return null;
            }
            String str4 = lookupCommand(strTrim2, str2);
            if (str4 == null) {
                return null;
            }
            // Confidence as a truncated whole percent: 0.88 gives 88, and an average of 1.0 is
            // capped at 99.
            return new SerializablePair(str4, Integer.valueOf(RuntimeSupport.coerceInInt((int) (dOptDouble * 100), 72, 99)));
        } catch (Exception e) {
            return null;
        }
    }

    public final void loadModel(String str, JsCallback jsCallback, DownloadDoneCallback downloadDoneCallback) {
        RuntimeSupport.checkNotNullParameter("lang", str);
        // Unknown codes become fr before any check, and the callback reports the substituted code.
        if (!LANGUAGE_MODELS.containsKey(str)) {
            str = "fr";
        }
        // The model is already on disk, so success is reported at once on the caller's thread and
        // no thread is started.
        if (isModelReady(str)) {
            downloadDoneCallback.onDone(str, Boolean.TRUE, "");
            return;
        }
        // compareAndSet lets only one caller start a download; a concurrent call is answered with
        // FALSE and busy instead of waiting.
        if (!this.downloading.compareAndSet(false, true)) {
            downloadDoneCallback.onDone(str, Boolean.FALSE, "busy");
            return;
        }
        // The download runs in ModelDownloadTask on a new named thread, so loadModel returns at
        // once; jsCallback is passed on as a Serializable.
        Thread thread = new Thread(new ModelDownloadTask(this, str, (Serializable) jsCallback, downloadDoneCallback, 1));
        thread.setName("IxtaTor-VoskDownload");
        thread.start();
    }
}
