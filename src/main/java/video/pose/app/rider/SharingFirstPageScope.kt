package video.pose.app.rider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun

/**
 * Races the already started [asked] against a shared copy of [run]'s page and
 * returns what [told] makes of the winner. The copy is cancelled before
 * returning.
 */
internal suspend fun CoroutineScope.sharingFirstPageScope(
    asked: Deferred<ReplayManifestResult>,
    shared: suspend (ReplayRun, Long) -> ReplayManifestPage?,
    run: ReplayRun,
    admitted: suspend (ReplayManifestPage?) -> ReplayManifestResult?,
    watched: (ReplayManifestResult) -> ReplayManifestResult,
    told: (String, ReplayManifestResult?) -> ReplayManifestResult?,
): ReplayManifestResult? {
    val cached =
        async {
            shared(run, System.nanoTime())
        }
    // Marks a copy win so only copy pages pass through watched.
    var fromCopy = false
    // Whichever deferred completes first wins; when both are ready, select favours asked, the
    // first clause. A null can only come from the copy side, since asked never yields null.
    val ownOrCopy =
        select<ReplayManifestResult?> {
            asked.onAwait { it }
            cached.onAwait {
                fromCopy = true
                admitted(it)
            }
        }
    if (ownOrCopy is ReplayManifestResult.Page) {
        val result =
            if (fromCopy) {
                told("copy", watched(ownOrCopy))
            } else {
                told("own", ownOrCopy)
            }
        cached.cancel()
        return result
    }
    if (ownOrCopy != null) {
        // Refusals, denials and the album guard are final; anything else
        // still gives the copy a chance.
        if (ownOrCopy !is ReplayManifestResult.Refused &&
            !deniesReplay(ownOrCopy) &&
            (ownOrCopy as? ReplayManifestResult.Unreachable)?.reason != "album_guard"
        ) {
            // The copy lost the race but the own answer was not final, so wait for the copy here
            // and admit it like a winning one.
            val fromShared = admitted(cached.await())
            val result =
                if (fromShared != null) {
                    // If told rejects the copy, the own result is still returned.
                    told("copy_after_own", watched(fromShared)) ?: told("own", ownOrCopy)
                } else {
                    told("own", ownOrCopy)
                }
            cached.cancel()
            return result
        }
        val result = told("own_refusal", ownOrCopy)
        cached.cancel()
        return result
    }
    // The copy answered with nothing, so wait for the own ask.
    val result = told("own_after_copy_none", asked.await())
    cached.cancel()
    return result
}
