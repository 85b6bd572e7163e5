/*
 * Shows the target scan's suggested trim for the take and camera on show, as a single line with
 * Use and Ignore. The line appears only when the stored trim for this key is SUGGESTED and the
 * current tool shows suggestion lines. A suggestion's range is held in one stream's source
 * presentation times. It is turned into milliseconds on the whole take's timeline before it is
 * shown or handed to onUse.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.ClipTrim
import video.pose.app.album.ClipTrims
import video.pose.app.album.TrimKey
import video.pose.app.album.TrimRange
import video.pose.app.ui.t

/**
 * The target scan's trim suggestion for the take on show (outside the trim editor): Use hands its range in the
 * whole take to [onUse] (the trim editor opens on it), Ignore drops it (IgnoreTrimAction).
 */
@Composable
internal fun PlayerTrimSuggestion(trims: ClipTrims, key: ClipKey, cameraId: String, sources: List<ClipPlaybackSource?>, tool: ReviewTool, onUse: (LongRange) -> Unit) {
    val trimKey = TrimKey(key, cameraId)
    // Keyed by trimKey, so changing camera or clip starts over with no choice; Use records the
    // suggestion here, and Ignore hands this holder to IgnoreTrimAction.
    val chosen = remember(trimKey) { mutableStateOf<TrimRange?>(null) }
    val scope = rememberCoroutineScope()
    val trim = trims.trims.collectAsStateWithLifecycle().value[trimKey]
    if (trim?.state != ClipTrim.State.SUGGESTED || !suggestionLineShown(tool)) return
    val durations = sources.map { it?.durationUs?.div(1000) ?: 0L }
    // Finds the item whose stream matches the range, maps both ends to local microseconds, then
    // converts each end (as ms) with runWidePosition; any step that cannot be mapped yields null.
    fun wide(range: TrimRange): LongRange? {
        val item = sources.indexOfFirst { it?.streamId == range.streamId }.takeIf { it >= 0 } ?: return null
        val local = sources[item]?.localRangeUs(range.fromSourcePtsUs, range.toSourcePtsUs) ?: return null
        return (runWidePosition(durations, item, local.first / 1000) ?: return null)..(runWidePosition(durations, item, local.last / 1000) ?: return null)
    }
    // Only the first suggestion is shown; when the list is empty or its range cannot be mapped, no
    // line is drawn.
    val suggested = trim.suggested.firstOrNull() ?: return
    val range = wide(suggested) ?: return
    TrimLine(
        t("Suggested trim {span}", "建议剪辑 {span}", "span" to trimSpan(range)),
        actions = listOf(
            t("Use", "使用") to { chosen.value = suggested; onUse(range) },
            t("Ignore", "忽略") to { scope.launch { IgnoreTrimAction(trims, trimKey, chosen)() } },
        ),
    )
}
