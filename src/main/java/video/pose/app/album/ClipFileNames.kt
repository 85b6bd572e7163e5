package video.pose.app.album

import video.pose.app.chat.files.ChatFileSaver
import java.time.ZoneId

/**
 * The shareable name of a clip video: `"<title>-<stamp>"` with the stamp formatted in [zone]. Control
 * characters and `\/:*?"<>|` in the title are replaced by `_`; the title is trimmed and cut to 100
 * characters, falling back to "Video" when blank. Without [createdMs] no stamp is appended.
 */
fun clipVideoTitle(title: String, createdMs: Long?, zone: ZoneId): String {
    val invalid = "\\/:*?\"<>|"
    // Replacement happens before trim, so a tab becomes `_` and stays, while a title of only
    // spaces falls back to "Video"; "a:b" gives "a_b".
    val cleaned = title.map { if (it.isISOControl() || it in invalid) '_' else it }
        .joinToString("").trim().take(100).ifBlank { "Video" }
    val stamp = createdMs?.let { "-" + ChatFileSaver.mediaStamp(it, zone) }.orEmpty()
    return cleaned + stamp
}
