package video.pose.app.rider

import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayTiming

/**
 * Whether [result] denies the replay: the source refused access (403), or it served a page whose
 * every bound carries untrusted timing.
 */
internal fun deniesReplay(result: ReplayManifestResult): Boolean = when (result) {
    is ReplayManifestResult.Refused -> result.status == 403
    is ReplayManifestResult.Page ->
        result.page.bounds.isNotEmpty() && result.page.bounds.all { it.timing == ReplayTiming.UNTRUSTED }
    else -> false
}

/** A page whose timing is untrusted for some bounds only: the cloud is to take the replay over. */
internal fun ReplayManifestResult.partialTimingVeto(): Boolean =
    this is ReplayManifestResult.Page && page.bounds.any { it.timing == ReplayTiming.UNTRUSTED } && !deniesReplay(this)
