/*
 * Turns marks into CSV text and shares it as a file. marksCsv sorts rows by time and escapes each
 * field; shareMarksCsv writes that text to a cache file and offers it through the system chooser.
 */
package video.pose.app.ui.album

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import video.pose.app.ui.t

const val MARKS_CSV_HEADER = "time,frame,text,author,drawing"

/**
 * Clamps negatives to zero and does not wrap minutes, so 65,432 ms gives 01:05.432 and 3,723,456
 * ms gives 62:03.456.
 */
fun csvMarkTime(ms: Long): String {
    val value = ms.coerceAtLeast(0L)
    return String.format(
        Locale.ROOT,
        "%02d:%02d.%03d",
        value / 60_000,
        value / 1_000 % 60,
        value % 1_000,
    )
}

/**
 * Quotes a field, doubling inner quotes, only if it holds a comma, quote or line break.
 */
fun csvField(value: String): String = if (
    value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
) "\"${value.replace("\"", "\"\"")}\"" else value

// Prefixes values a spreadsheet would otherwise read as a formula.
fun csvText(value: String): String = if (
    value.firstOrNull()?.let { it in "=+-@\t\r" } == true
) "'$value" else value

fun marksCsv(rows: List<MarkCsvRow>, fps: Double? = null): String = buildList {
    add(MARKS_CSV_HEADER)
    // Frame is round(seconds × fps), e.g. 2,500 ms at 30 fps gives 75; null or non-positive fps
    // leaves it empty.
    rows.sortedBy { it.timeMs }.forEach { row ->
        val frame = fps
            ?.takeIf { it > 0.0 }
            ?.let { Math.round(row.timeMs.coerceAtLeast(0L) / 1_000.0 * it).toString() }
            .orEmpty()
        add(
            listOf(
                csvMarkTime(row.timeMs),
                frame,
                csvText(row.text),
                csvText(row.author),
                if (row.hasDrawing) "yes" else "no",
            ).joinToString(",", transform = ::csvField),
        )
    }
}.joinToString("\r\n", postfix = "\r\n")

/**
 * Reserved and control characters become dots; a title left blank after trimming gives
 * video-marks.csv.
 */
fun marksCsvFileName(title: String): String {
    val name = title
        .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), ".")
        .trim()
        .ifEmpty { "video" }
    return "$name-marks.csv"
}

fun shareMarksCsv(context: Context, title: String, rows: List<MarkCsvRow>, fps: Double? = null) {
    val directory = File(context.cacheDir, "talk/marks-csv").apply { mkdirs() }
    val file = File(directory, marksCsvFileName(title))
    file.writeText(marksCsv(rows, fps), Charsets.UTF_8)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.talkfiles", file)
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/csv")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The clip data lets the read-URI grant reach the app picked in the chooser; a failed launch
    // is ignored.
    intent.clipData = ClipData.newRawUri("", uri)
    runCatching {
        context.startActivity(
            Intent.createChooser(intent, t("Share", "分享"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
