package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.album.archive.ArchiveContentPort
import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.album.archive.ArchivePlaybackResult

/**
 * Resolves [ref] into a player view for [generation]. A result that lands after
 * the generation moved on or admission was lost is dropped.
 */
internal suspend fun archivePlayerLoad(
    generation: Int,
    content: ArchiveContentPort,
    ref: ArchiveMediaRef,
    generationState: MutableIntState,
    title: String,
    resolvedFor: MutableIntState,
    missing: MutableState<Boolean>,
    corrupt: MutableState<Boolean>,
    admittedLive: State<() -> Boolean>,
    source: MutableState<ArchivePlayerView?>,
) {
    if (generation == 0) return // the initial value is not a live generation
    // Clears the resolved mark and both flags before suspending, so an earlier generation's
    // outcome does not show while this one resolves.
    resolvedFor.intValue = -1
    missing.value = false
    corrupt.value = false
    val result = content.resolvePlayback(ref)
    // The lookup suspends; if a newer generation started or admission was lost meanwhile, the
    // result is dropped and state is left to the newer load.
    if (generationState.intValue != generation || !liveAdmission(admittedLive)) return
    val built = when (result) {
        is ArchivePlaybackResult.Ready -> archivePlayerView(
            result.playback,
            title,
            { asset -> content.assetFile(asset) },
        )
        ArchivePlaybackResult.Missing -> {
            // Missing and Corrupt clear any earlier view and leave resolvedFor at -1.
            source.value = null
            missing.value = true
            return
        }
        ArchivePlaybackResult.Corrupt -> {
            source.value = null
            corrupt.value = true
            return
        }
    }
    // Building the view suspends as well, so the generation may have moved on.
    if (generationState.intValue != generation || !liveAdmission(admittedLive)) return
    // A Ready result that builds no view is reported as missing.
    if (built == null) {
        source.value = null
        missing.value = true
    } else {
        source.value = built
        // Mark the generation resolved only once a view has landed.
        resolvedFor.intValue = generation
    }
}
