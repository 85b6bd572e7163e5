/*
 * Picks the source for a compared run based on its riderId. For "call" runs it looks up the call's
 * scene from the graph and talk model and opens it through the call clip source. Every other rider
 * id gets the album clips.
 */
package video.pose.app.ui

import androidx.compose.runtime.State
import video.pose.app.AppGraph
import video.pose.app.album.AlbumClips
import video.pose.app.album.MediaRef
import video.pose.app.ui.album.CallClipSource
import video.pose.app.ui.album.CompareResolveResult
import video.pose.app.ui.album.CompareRunSource
import video.pose.app.ui.album.callCompareSource
import video.pose.app.ui.talk.TalkModel

private class CompareRunResolver(
    private val clipSource: AlbumClips,
    private val graph: AppGraph,
    private val talkModel: State<TalkModel?>,
    private val callClips: CallClipSource?,
) : suspend (MediaRef.Run) -> CompareRunSource {

    /** Call runs are resolved through the call's clips; other runs come from the album. */
    override suspend operator fun invoke(ref: MediaRef.Run): CompareRunSource = when (ref.riderId) {
        "call" -> {
            val source: CallClipSource? = callClips
            // Safe-call run: a null callClips skips the scene lookup and leaves opened null.
            val opened: CompareRunSource? = source?.run {
                val scene = callSceneLookup(graph, source, talkModel, ref)
                callCompareSource(scene, source)
            }
            // Any null opened result falls back to an unavailable result marked as a call.
            opened ?: CompareRunSource.Not(CompareResolveResult.Unavailable(isCall = true))
        }
        else -> CompareRunSource.Clips(clipSource)
    }
}
