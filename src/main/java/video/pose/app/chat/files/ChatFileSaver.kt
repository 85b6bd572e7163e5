package video.pose.app.chat.files

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Publishes a decrypted temp file (or plaintext bytes) to user storage: `Pictures/Pose`
 * via `MediaStore.Images`, `Download` via `MediaStore.Downloads` (Android 10 and up), or
 * a user-chosen SAF document when the target carries the [SAF] prefix.
 */
class ChatFileSaver(private val context: Context) {

    /** Opens [part] and publishes it. [target] is [TARGET_PICTURES], a SAF uri prefixed
     * with [SAF], or anything else for Downloads. @throws IOException. */
    suspend fun publish(
        part: File,
        name: String,
        mime: String,
        target: String,
    ): String = withContext(Dispatchers.IO) {
        part.inputStream().use { input ->
            save(input, part.length(), name, mime, target)
        }
    }

    suspend fun publish(
        bytes: ByteArray,
        name: String,
        mime: String,
        target: String,
    ): String = withContext(Dispatchers.IO) {
        bytes.inputStream().use { input -> save(input, bytes.size.toLong(), name, mime, target) }
    }

    private fun save(
        input: java.io.InputStream,
        length: Long,
        name: String,
        mime: String,
        target: String,
    ): String {
        if (target.startsWith(SAF)) {
            val uri = Uri.parse(target.removePrefix(SAF))
            // Mode "wt" truncates the chosen document, so overwriting a longer file leaves no
            // stale trailing bytes.
            val stream = context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("saf")
            stream.use { output -> ChatFileCrypto.copy(input, output) }
            return uri.toString()
        }
        val collection = when (target) {
            TARGET_PICTURES ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    null
                }
            else ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    null
                }
        }
        // Only the exact TARGET_PICTURES string goes to Pictures/Pose; every other non-SAF target
        // lands in Download.
        val relativePath = if (target == TARGET_PICTURES) "Pictures/Pose" else "Download"
        // Below Android 10 there is no MediaStore path to use; the caller must pick a SAF location.
        if (collection == null) throw IOException("needs a chosen location below Android 10")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // IS_PENDING 1 keeps the new entry hidden from other apps until the copy finishes; it
            // is cleared to 0 after a complete write.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(collection, values) ?: throw IOException("insert")
        try {
            resolver.openOutputStream(uri)?.use { output -> ChatFileCrypto.copy(input, output) }
                ?: throw IOException("open")
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
            return uri.toString()
        } catch (error: Exception) {
            // Drop the half-written pending entry before reporting the failure.
            runCatching { resolver.delete(uri, null, null) }
            throw error
        }
    }

    companion object {
        /** Marks a SAF document URI in the target string. */
        const val SAF = "saf:"
        const val TARGET_PICTURES = "pictures"

        /**
         * A local-time stamp (`yyyy-MM-dd_HH-mm`) followed by the zone offset, so a viewer
         * in another zone sees the offset in the name. The offset is rendered as
         * `UTC+02`, `UTC-02-30` or `UTC+00`.
         */
        fun mediaStamp(atMs: Long, zone: ZoneId): String {
            val zoned = java.time.Instant.ofEpochMilli(atMs).atZone(zone)
            // Offsets are handled in whole minutes, e.g. -9000 s gives -150 min, so abs 150 yields
            // hours 2 and minutes 30, rendered "UTC-02-30".
            val totalMinutes = zoned.offset.totalSeconds / 60
            val abs = kotlin.math.abs(totalMinutes)
            val hours = abs / 60
            val minutes = abs % 60
            // The sign comes from the signed total, so a zero offset prints "UTC+00".
            val sign = if (totalMinutes < 0) "-" else "+"
            val spec =
                "UTC$sign${"%02d".format(java.util.Locale.US, hours)}" +
                    if (minutes == 0) {
                        ""
                    } else {
                        "-%02d".format(java.util.Locale.US, minutes)
                    }
            val stamp =
                java.time.format.DateTimeFormatter
                    .ofPattern("uuuu-MM-dd_HH-mm", java.util.Locale.US)
                    .format(zoned)
            return "${stamp}_$spec"
        }

        fun pictureName(mime: String, atMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
            val ext =
                when (mime.lowercase(java.util.Locale.ROOT)) {
                    "image/png" -> "png"
                    "image/gif" -> "gif"
                    "image/webp" -> "webp"
                    else -> "jpg"
                }
            return "pose-${mediaStamp(atMs, zone)}.$ext"
        }

        fun voiceName(atMs: Long, extension: String, zone: ZoneId = ZoneId.systemDefault()): String =
            "voice-${mediaStamp(atMs, zone)}.$extension"
    }
}
