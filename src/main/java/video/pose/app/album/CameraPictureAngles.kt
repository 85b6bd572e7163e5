package video.pose.app.album

import kotlinx.coroutines.flow.StateFlow
import android.content.Context
import java.time.Instant
import java.time.ZoneId

interface CameraPictureAngles {
    /**
     * By default pinning is unsupported: pinned stays false and markPinned reports false.
     */
    val pinned: Boolean get() = false
    val values: StateFlow<Map<String, List<CameraPictureAngleEntry>>>
    suspend fun markPinned(): Boolean = false
    suspend fun setDegrees(cameraId: String, recordedAtMs: Long, degrees: Float): Boolean
}

/*
 * Helpers for the per-camera, per-day preview picture angle: local-day resolution,
 * angle normalization and the percent-encoded store key scheme.
 */

/** Maximum number of retained picture-angle entries. */
const val MAX_PICTURE_ANGLE_ENTRIES = 64

private const val PINNED_KEY = "pinned"
private const val PINNED_VALUE = "1"
private const val HEX = "0123456789ABCDEF"

/** The local-day bucket for a capture. */
fun pictureAngleDay(recordedAtMs: Long, zone: ZoneId = ZoneId.systemDefault()): String? {
    // Instants before the epoch get no day bucket.
    if (recordedAtMs < 0L) return null
    // Instants outside the LocalDate range give null instead of throwing.
    return runCatching { Instant.ofEpochMilli(recordedAtMs).atZone(zone).toLocalDate().toString() }.getOrNull()
}

/**
 * The angle for a capture: the newest entry at or before the capture instant whose
 * local day, in the entry's own zone, is the capture's day. Entries without a zone
 * only match their exact instant. Defaults to 0.
 */
fun pictureAngleDegrees(
    values: Map<String, List<CameraPictureAngleEntry>>,
    cameraId: String,
    recordedAtMs: Long?,
): Float {
    if (recordedAtMs == null || recordedAtMs < 0L) return 0f
    val at = recordedAtMs
    val list = values[cameraId] ?: return 0f
    // Example: an entry from 1000 ms is skipped for a capture at 500 ms. An entry with an
    // unparseable zone id never matches.
    return list.filter { entry ->
        entry.fromRecordedAtMs <= at && entry.zoneId?.let { zone ->
            runCatching { pictureAngleDay(at, ZoneId.of(zone)) == entry.localDay }.getOrDefault(false)
        } ?: (entry.fromRecordedAtMs == at)
    }.maxByOrNull { it.fromRecordedAtMs }?.degrees ?: 0f
}

/**
 * Canonical stored rotation angle: wrapped to **[-180, 180)**. Non-finite values
 * and zero normalize to 0.
 */
fun normalizePictureAngle(degrees: Float): Float {
    if (!degrees.isFinite()) return 0f
    // Kotlin % keeps the dividend's sign: 540 gives 180, which becomes -180, and -190 gives -190,
    // which becomes 170.
    var wrapped = degrees % 360f
    if (wrapped >= 180f) wrapped -= 360f
    if (wrapped < -180f) wrapped += 360f
    // Turns -0f into 0f, because -0f == 0f is true.
    return if (wrapped == 0f) 0f else wrapped
}

/**
 * `deg:`-prefixed, percent-encoded UTF-8 camera id; bytes outside
 * `[A-Za-z0-9._-]` are escaped as `%XX`.
 */
fun pictureAngleKey(cameraId: String): String {
    val builder = StringBuilder()
    builder.append('d')
    builder.append('e')
    builder.append('g')
    builder.append(':')
    for (b in cameraId.toByteArray(charset = Charsets.UTF_8)) {
        // The mask makes bytes at or above 0x80 unsigned so they get escaped. For example, "é"
        // becomes "%C3%A9".
        val code = b.toInt() and 0xFF
        val ch = code.toChar()
        if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '.' || ch == '_' || ch == '-') {
            builder.append(ch)
        } else {
            builder.append('%')
            builder.append(HEX[code shr 4])
            builder.append(HEX[code and 0xF])
        }
    }
    return builder.toString()
}

/** Inverse of [pictureAngleKey] — malformed escapes and non-ASCII characters yield `null`. */
fun decodePictureAngleKey(key: String): String? {
    if (!key.startsWith("deg:")) return null
    val bytes = ArrayList<Byte>()
    var i = 4
    while (i < key.length) {
        when (val ch = key[i]) {
            '%' -> {
                // An escape needs two more characters after '%'.
                if (i + 2 >= key.length) return null
                val hi = key[i + 1].digitToIntOrNull(16) ?: return null
                val lo = key[i + 2].digitToIntOrNull(16) ?: return null
                bytes.add(((hi shl 4) or lo).toByte())
                i += 3
            }
            else -> {
                // The encoder never emits raw non-ASCII characters, so they mark a foreign key.
                if (ch.code >= 0x80) return null
                bytes.add(ch.code.toByte())
                i += 1
            }
        }
    }
    // Invalid UTF-8 sequences decode to replacement characters, not null.
    return String(bytes.toByteArray(), charset = Charsets.UTF_8)
}

/** Process-wide store, created lazily with double-checked locking. */
fun cameraPictureAngles(context: Context): CameraPictureAngles {
    // Fast path with no lock; it relies on the @Volatile read.
    remembered?.let { return it }
    return synchronized(rememberedLock) {
        remembered ?: run {
            // Uses the application context so the process-wide instance holds no Activity.
            val prefs = context.applicationContext.getSharedPreferences(ANGLE_PREFS_FILE, Context.MODE_PRIVATE)
            val created = PrefsCameraPictureAngles(SharedPictureAnglePrefs(prefs))
            remembered = created
            created
        }
    }
}

/**
 * Volatile so the unlocked read sees a fully built instance.
 */
@Volatile
private var remembered: CameraPictureAngles? = null
private val rememberedLock = Any()
private const val ANGLE_PREFS_FILE = "camera-picture-angles"
private const val ANGLE_KEY_PREFIX = "deg:"
