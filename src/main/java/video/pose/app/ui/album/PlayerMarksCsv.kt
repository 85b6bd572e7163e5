package video.pose.app.ui.album

import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.RunMark
import video.pose.app.ui.t

/**
 * The share sheet's marks CSV rows of the take on show: each of [marks] at its time in the whole take (its part's
 * place in [sources]), its author "Me" for [self], else the creator's phone [name] (or id).
 */
internal fun playerMarkCsvRows(
    marks: List<RunMark>, sources: List<ClipPlaybackSource?>, self: String, name: (String) -> String?,
): List<MarkCsvRow> {
    val durations = sources.map { it?.durationUs?.div(1000) ?: 0L }
    return marks.mapNotNull { mark ->
        val (item, ms) = sources.withIndex().firstNotNullOfOrNull { (item, s) ->
            s?.takeIf { it.streamId == mark.streamId }?.localMs(mark.sourcePtsUs)?.let { item to it }
        } ?: return@mapNotNull null
        MarkCsvRow(runWidePosition(durations, item, ms) ?: ms, mark.text, if (mark.creator == self) t("Me", "我") else name(mark.creator) ?: mark.creator, mark.drawing != null)
    }
}
