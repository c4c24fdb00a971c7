/*
 * Runs one of two jobs on whatever thread executes it. For task type 0 it opens a share chooser
 * from the owning activity. For any other type it downloads a model archive over HTTP, unpacks it
 * into a folder named by the label under the app's files directory, and reports progress and the
 * outcome. The constructor stores untyped owner, payload and extra values, and run casts them by
 * task type outside any try block, so mismatched arguments throw from run. In the download path
 * the owner's downloading flag is cleared before the completion callback runs, on success and on
 * failure alike.
 */
package app.core

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.ixtator.ftms.MainActivity
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ModelDownloadTask: Runnable {
    val taskType: Int
    /**
     * owner, payload and extra mean different things per task type: activity, MIME type and URI
     * for sharing, or model manager, progress callback and done callback for downloading; label is
     * the chooser title and subject, or the model key.
     */
    val owner: Any
    val label: String
    val payload: Any
    val extra: Any
   // taskType 0: share a file from MainActivity; otherwise: download and unpack a Vosk model
   constructor(owner: Any, label: String, payload: Serializable, extra: Any, taskType: Int) {
      this.taskType = taskType
      this.owner = owner
      this.label = label
      this.payload = payload
      this.extra = extra
   }
   override fun run() {
      when (taskType) {
         0 -> {
         val owner = owner as MainActivity
         val mimeType = payload as String
         val uri = extra as Uri
            try {
                  val intent = Intent(Intent.ACTION_SEND)
                  intent.type = mimeType
                  intent.putExtra(Intent.EXTRA_STREAM, uri)
                  intent.putExtra(Intent.EXTRA_SUBJECT, label)
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                  // Any exception from starting the chooser is swallowed, so a failed share gives
                  // no report.
                  owner.startActivity(Intent.createChooser(intent, label))
            } catch (_: Exception) {
                  /* share failed */
            }
         }
         else -> {
            val owner = owner as VoskModelManager
            val onProgress = payload as JsCallback
            val onDone = extra as DownloadDoneCallback
            val downloading = owner.downloading
            val context = owner.context
            // The archive is staged in the cache directory and the model is unpacked beside other
            // models; both are removed again on failure.
            val tmp = java.io.File(context.cacheDir, "vosk_$label.zip")
            val modelDir = java.io.File(java.io.File(context.filesDir, "vosk_models"), label)
            var failure: Exception? = null
            var conn: HttpURLConnection? = null
            try {
                  val root = java.io.File(context.filesDir, "vosk_models")
                  root.mkdirs()
                  // An earlier copy of this model is wiped first, so its files don't remain mixed
                  // with the new ones.
                  if (modelDir.exists()) modelDir.deleteRecursively()
                  modelDir.mkdirs()
                  // A mirror set in the manifest's meta-data serves the same archive names;
                  // without it the shipped URL is used.
                  val shippedUrl = VoskModelManager.LANGUAGE_MODELS[label] as String
                  val mirror = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                     .metaData?.getString("com.ixtator.ftms.VOSK_MODEL_BASE_URL")
                  // With a mirror "base/" and a shipped URL ending in "/a.zip", the request goes
                  // to "base/a.zip".
                  val downloadUrl = if (mirror.isNullOrEmpty()) shippedUrl else mirror.trimEnd('/') + "/" + shippedUrl.substringAfterLast('/')
                  conn = URL(downloadUrl).openConnection() as HttpURLConnection
                  conn.setInstanceFollowRedirects(true)
                  conn.connectTimeout = 20000
                  conn.readTimeout = 30000
                  conn.connect()
                  var code = conn.responseCode
                  // One 301 to 303 hop is followed by hand with the same timeouts; a second
                  // redirect fails the status check below as a non-2xx code.
                  if (code in 301..303) {
                     val next = conn.getHeaderField("Location")
                     conn.disconnect()
                     conn = URL(next).openConnection() as HttpURLConnection
                     conn.connectTimeout = 20000
                     conn.readTimeout = 30000
                     conn.connect()
                     code = conn.responseCode
                  }
                  if (code !in 200..299) {
                     throw RuntimeException("HTTP $code")
                  }
                  // An unknown length of -1 becomes 1, so progress jumps to 85 on the first chunk;
                  // with a known length, 50 of 100 bytes gives 50*85/100 = 42.
                  val total = maxOf(conn.contentLengthLong, 1L)
                  var downloaded = 0L
                  BufferedInputStream(conn.getInputStream(), 32768).use { input ->
                     FileOutputStream(tmp).use { fos ->
                        val buf = ByteArray(32768)
                        var lastPct = -1
                        var n: Int
                        n = input.read(buf)
                        while (n > 0) {
                           fos.write(buf, 0, n)
                           downloaded += n.toLong()
                           // the download itself covers 0..85 % of the progress
                           val pct = ((downloaded * 85L) / total).toInt().coerceIn(0, 85)
                           // Only changed percentages are sent, so the callback fires at most 86
                           // times here.
                           if (pct != lastPct) {
                              onProgress.call(label, pct)
                              lastPct = pct
                           }
                           n = input.read(buf)
                        }
                     }
                  }
                  conn.disconnect()
                  // 88 marks the start of extraction.
                  onProgress.call(label, 88)
                  ZipInputStream(java.io.BufferedInputStream(FileInputStream(tmp), 32768)).use { zis ->
                     var entry: ZipEntry? = zis.nextEntry
                     while (entry != null) {
                        // "model-en/am/final.mdl" becomes "am/final.mdl", the top folder entry
                        // "model-en/" becomes empty and is skipped, and a name without a slash is
                        // kept whole.
                        var rel = entry.name.replace('\\', '/')
                        // drop the archive's top-level folder
                        val slash = rel.indexOf('/')
                        if (slash >= 0) rel = rel.substring(slash + 1)
                        // Names containing ".." are skipped entirely.
                        if (rel.isNotEmpty() && !rel.contains("..")) {
                           val outFile = java.io.File(modelDir, rel)
                           if (entry.isDirectory) {
                              outFile.mkdirs()
                              zis.closeEntry()
                              entry = zis.nextEntry
                              continue
                           }
                           outFile.parentFile?.mkdirs()
                           FileOutputStream(outFile).use { fos ->
                              val entryBuf = ByteArray(16384)
                              var r: Int
                              r = zis.read(entryBuf)
                              while (r > 0) {
                                 fos.write(entryBuf, 0, r)
                                 r = zis.read(entryBuf)
                              }
                           }
                        }
                        zis.closeEntry()
                        entry = zis.nextEntry
                     }
                  }
                  tmp.delete()
                  // The unpacked tree must contain "conf"; ".ready" is written only after that
                  // check and the full unpack.
                  if (!java.io.File(modelDir, "conf").exists()) {
                     throw RuntimeException("Invalid model archive")
                  }
                  java.io.File(modelDir, ".ready").writeText("ok")
                  onProgress.call(label, 100)
                  // The flag is cleared before onDone here and on the failure path.
                  downloading.set(false)
                  onDone.onDone(label, true, "")
                  return
            } catch (e: Exception) {
                  failure = e
            }
            // Each cleanup step has its own try so one failure doesn't skip the rest.
            try { conn?.disconnect() } catch (_: Exception) {}
            try { tmp.delete() } catch (_: Exception) {}
            try { modelDir.deleteRecursively() } catch (_: Exception) {}
            downloading.set(false)
            // An exception without a message is reported as "download-error".
            onDone.onDone(label, false, failure?.message ?: "download-error")
         }
      }
   }
}
