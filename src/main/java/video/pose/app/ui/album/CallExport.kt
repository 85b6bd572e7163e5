package video.pose.app.ui.album

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.OwnLocalAlbumInput
import video.pose.app.calls.CallsParts
import video.pose.app.ui.t
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetches call recordings into the cache (checked against their size and
 * SHA-256), frames video recordings for export, and then either hands them
 * to Android's sharer or saves them into the device's MediaStore.
 *
 * Spans whose media can't be fetched are skipped; what is available is
 * still shared or saved, and the status line says how many were skipped.
 */
class CallExport(
  private val context: Context,
  private val parts: CallsParts,
  private val scope: CoroutineScope,
  /** Status line shown to the user. */
  private val say: (String) -> Unit,
) {
  /** True while a preparation runs; no second one starts meanwhile. */
  var busy by mutableStateOf(false)
    private set

  /** Prepare the media and open Android's sharer with all of it. */
  fun share(entries: List<CallRunEntry>) =
    run(entries) { files -> handOver(files) }

  /** Prepare, then copy each file into the device's "Pose Video" folders. */
  fun save(entries: List<CallRunEntry>) =
    run(entries) { files ->
      val saved = withContext(Dispatchers.IO) { files.count { saveToDevice(it) } }
      say(
        if (saved == files.size) t("Saved {n}", "已保存 {n} 个", "n" to saved)
        else t(
          "Saved {saved}, skipped {skipped}.",
          "已保存 {saved} 个，跳过 {skipped} 个。",
          "saved" to saved, "skipped" to files.size - saved,
        ),
      )
    }

  /** Prepare what's here (fetch + frame video), then hand it over. */
  private fun run(
    entries: List<CallRunEntry>,
    then: suspend (List<Pair<File, CallFile>>) -> Unit,
  ) {
    // busy is set before the launch, so a second call made before the coroutine starts already
    // returns here.
    if (busy || entries.isEmpty()) return
    busy = true
    say(t("Preparing…", "准备中"))
    scope.launch {
      try {
        val files = entries.mapNotNull { entry ->
          val pick = callFileOf(parts.spans.mediaOf(entry.span.id))
            ?: return@mapNotNull null
          val file = withContext(Dispatchers.IO) {
            try { fetch(entry, pick) } catch (_: IOException) { null }
          } ?: return@mapNotNull null
          callHandOverFile(false, file) { framed(entry, file, pick) }
            ?.let { it to pick }
        }
        if (files.isEmpty()) {
          say(t("This video is unavailable for now.", "视频暂不可用"))
          return@launch
        }
        then(files)
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        say(t("Couldn't finish. Try again.", "未能完成，请重试。"))
      } finally {
        // Runs on every path, including the early return when nothing was prepared.
        busy = false
      }
    }
  }

  /**
   * For a video file, re-encodes it with the span's export framing into a
   * temp sibling and swaps the result in under the original name. Returns
   * the file unchanged when it isn't video or no plan applies, and null
   * when the export can't be made; a failed export deletes its temp files.
   */
  private suspend fun framed(
    entry: CallRunEntry,
    file: File,
    pick: CallFile,
  ): File? {
    if (!pick.mime.startsWith("video/")) return file
    // Without frames and an exporter the video can't be framed, so the span is skipped instead of
    // shared unframed.
    val (frames, exporter) = parts.exports() ?: return null
    val plan = callExportPlan(
      frames.resolve(CallClips.key(entry.span), "call"),
      pick.mime,
    ) ?: return file
    val durationMs = withContext(Dispatchers.IO) {
      runCatching {
        MediaMetadataRetriever().run {
          try {
            setDataSource(file.path)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
              ?.toLongOrNull()
          } finally { release() }
        }
      }.getOrNull()
    } ?: return null
    // Milliseconds to microseconds: 2,500 ms gives 2,500,000 µs. A missing or zero duration means
    // no export.
    val durationUs = durationMs.times(1_000L).takeIf { it > 0L } ?: return null
    val out = File(file.parentFile, "framed-${file.name}")
    val temp = File(file.parentFile, "framed-${file.name}.tmp")
    // The descriptor is closed with the input, whether the export succeeds or not.
    val input = try {
      OwnLocalAlbumInput(
        ParcelFileDescriptor.open(
          file, ParcelFileDescriptor.MODE_READ_ONLY
        ),
        durationUs / 1_000L,
        ClipPlaybackSource("call", 0L, 1_000_000L, durationUs),
        file.length(),
      )
    } catch (e: CancellationException) {
      temp.delete(); throw e
    } catch (_: Exception) {
      temp.delete(); out.delete(); return null
    }
    return try {
      try {
        exporter.write(listOf(input), temp, null, plan) { true }
      } finally {
        input.close()
      }
      // Rename order: temp to out, drop the plain copy, then out to the original name. A failed
      // rename throws through check, and the catch removes temp and out.
      check(temp.renameTo(out))
      // Replace the plain copy with the framed one under the same name.
      file.delete()
      check(out.renameTo(file)) // the share reads `file`; now framed
      file
    } catch (e: CancellationException) {
      temp.delete(); throw e
    } catch (_: Exception) {
      temp.delete(); out.delete(); null
    }
  }

  /** Downloads the file into the cache; null unless its size and SHA-256 match. */
  private fun fetch(
    entry: CallRunEntry,
    pick: CallFile,
  ): File? {
    // The span id keeps only letters and digits, at most 40, so no separator can lead outside the
    // cache: "a/b-1" gives "call-ab1".
    val dir = File(context.cacheDir, "talk/call-${
      entry.span.id.filter { it.isLetterOrDigit() }.take(40)
    }").apply { mkdirs() }
    val target = File(dir, callRecordingFileName(entry, pick.mime))
    val digest = MessageDigest.getInstance("SHA-256")
    val conn = (URL(pick.url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 10_000; readTimeout = 30_000
    }
    try {
      // A non-2xx reply yields null; the finally block still disconnects.
      if (conn.responseCode !in 200..299) return null
      var total = 0L
      conn.inputStream.use { input ->
        target.outputStream().use { out ->
          val buffer = ByteArray(65_536)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // Stop as soon as the body runs past the expected size, so an oversized response is
            // never fully written; the partial file is deleted.
            if (total > pick.bytes) { target.delete(); return null }
            digest.update(buffer, 0, read)
            out.write(buffer, 0, read)
          }
        }
      }
      // "%02x" keeps leading zeros, so the 32-byte digest always gives 64 hex characters (a byte
      // 0x0a becomes "0a").
      val sha = digest.digest().joinToString("") { "%02x".format(it) }
      // Both the byte count and the SHA-256 must match; a short body fails the count even if no
      // earlier check tripped.
      if (total != pick.bytes || !sha.equals(pick.sha256, ignoreCase = true)) {
        target.delete(); return null
      }
      return target
    } finally {
      conn.disconnect()
    }
  }

  private fun handOver(files: List<Pair<File, CallFile>>) {
    val uris = files.map {
      FileProvider.getUriForFile(context, "${context.packageName}.talkfiles", it.first)
    }
    val mime = files.map { it.second.mime }.distinct().singleOrNull() ?: "*/*"
    // A single file goes out with ACTION_SEND, more than one with ACTION_SEND_MULTIPLE.
    val intent = if (uris.size == 1) {
      Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
    } else {
      Intent(Intent.ACTION_SEND_MULTIPLE)
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    }
    intent.setType(mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // ClipData lists every URI too, so receivers that walk it (and the
    // grants) see all of them, not just the first.
    intent.clipData = ClipData.newRawUri("", uris[0]).also { clip ->
      uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
    }
    say("")
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when context is not an Activity.
    context.startActivity(
      Intent.createChooser(intent, t("Share", "分享"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
  }

  /**
   * Copies one prepared file into the device's Movies (video) or Music
   * (audio) folder under "Pose Video" through MediaStore. Returns whether
   * this file was saved; a failed copy removes its row again.
   */
  private fun saveToDevice(item: Pair<File, CallFile>): Boolean {
    // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY need API 29; below that every file
    // counts as skipped.
    if (Build.VERSION.SDK_INT < 29) return false
    val (file, pick) = item
    val video = pick.mime.startsWith("video/")
    val collection = if (video) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    else MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    val resolver = context.contentResolver
    val row = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
      put(MediaStore.MediaColumns.MIME_TYPE, pick.mime.ifEmpty {
        if (video) "video/mp4" else "audio/mp4"
      })
      put(
        MediaStore.MediaColumns.RELATIVE_PATH,
        (if (video) Environment.DIRECTORY_MOVIES
        else Environment.DIRECTORY_MUSIC) + "/Pose Video",
      )
      // The row stays hidden from other apps until IS_PENDING is cleared after the copy.
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(collection, row) ?: return false
    return try {
      resolver.openOutputStream(uri, "w")!!
        .use { out -> file.inputStream().use { it.copyTo(out) } }
      // The file counts as saved only when exactly one row was updated.
      resolver.update(
        uri,
        ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
        null,
        null,
      ) == 1
    } catch (e: CancellationException) {
      // The half-written row is removed on cancellation as well, then cancellation continues.
      runCatching { resolver.delete(uri, null, null) }; throw e
    } catch (_: Exception) { runCatching { resolver.delete(uri, null, null) }; false }
  }
}
