package video.pose.app.album

/**
 * The inputs that decide how a clip's frames are assembled for export.
 *
 * Built once and then carried, so every producer makes the same decision.
 *
 * @param frame       the clip's frame transform, or null for an untouched clip.
 * @param seq         the analysis run to read overlay data from, or null when it
 *                    is unavailable.
 * @param offline     whether the export runs offline.
 */
class ExportFrame(
    val frame: ClipFrame?,
    val seq: Long?,
    val offline: Boolean,
)
