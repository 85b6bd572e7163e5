/*
 * Formats who last edited a note and when, choosing a short time for today and a longer date form
 * otherwise.
 */
package video.pose.app.ui.album

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import video.pose.app.album.ClipNoteEditor
import video.pose.app.ui.LocalDates
import video.pose.app.ui.t

// "Who · when" line for the last editor of a note; null when no editor device is known.
fun noteEditorLine(
    editor: ClipNoteEditor?,
    self: String,
    name: (String) -> String,
    nowMs: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): String? {
    val deviceId = editor?.deviceId?.takeIf { it.isNotBlank() } ?: return null
    // The own device reads as Me; others use the name lookup, falling back to the raw id if blank.
    val who = when (deviceId) {
        self -> t("Me", "我")
        else -> name(deviceId).ifBlank { deviceId }
    }
    val at = Instant.ofEpochMilli(editor.atMs).atZone(zone)
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    // Days are compared in the given zone, so an edit at 23:50 yesterday gets the longer form.
    val whenText = if (at.toLocalDate() == today) {
        at.format(DateTimeFormatter.ofPattern("HH:mm"))
    } else {
        LocalDates.format(at, "MMMdHHmm")
    }
    return "$who · $whenText"
}
