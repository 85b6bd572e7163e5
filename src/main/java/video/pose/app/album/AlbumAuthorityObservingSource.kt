package video.pose.app.album

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayRun

/**
 * Observes the replay pages of [source] so the live authority learns
 * from them. A refusal is learned as it is; a page only when the
 * authority takes it back.
 */
internal class AlbumAuthorityObservingSource(
    private val authority: AlbumAuthority,
    private val source: ReplayManifestSource,
) : ReplayManifestSource {

    override suspend fun page(run: ReplayRun, after: String?): ReplayManifestResult {
        // Without the live guard there is no live call.
        if (!authority.liveBegan(run)) return ReplayManifestResult.Unreachable("album_guard")
        // The try opens only after liveBegan succeeded, so liveDone runs once for each guard taken
        // and never for a refused one.
        return try {
            val result = source.page(run, after)
            // An exception from page skips learning and propagates after liveDone; other result
            // kinds are returned without being learned.
            val learn = when (result) {
                is ReplayManifestResult.Refused -> true
                is ReplayManifestResult.Page -> authority.takesBack(result.page)
                else -> false
            }
            if (learn) authority.learned(run, result, askedUnder = null, byLiveReplay = true)
            result
        } finally {
            // Released even when the caller is cancelled.
            withContext(NonCancellable) { authority.liveDone(run) }
        }
    }
}
