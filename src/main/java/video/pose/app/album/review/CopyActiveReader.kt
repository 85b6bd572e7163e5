/*
 * Refreshes a replay asset's URL from a review cache snapshot. It finds the snapshot page whose
 * segments reference the asset, asks the authority's media for that asset's location, and maps the
 * answer to a ReplayUrlRefresh outcome. The caller and attempt are checked before and after that
 * suspending lookup.
 */
package video.pose.app.album.review

import kotlin.coroutines.CoroutineContext
import video.pose.app.media.playback.ReplayUrlRefresh
import video.pose.core.media.ReplayAsset

internal class CopyActiveReader(
    private val snapshot: ReviewCacheAuthority.Snapshot,
    private val authority: ReviewCacheAuthority,
    private val caller: CoroutineContext,
    private val active: ReviewReadAttempt,
) {
    suspend operator fun invoke(asset: ReplayAsset): ReplayUrlRefresh {
        // The page whose segments reference the asset as a track init or as a part.
        val page = snapshot.pages.firstOrNull { model ->
            model.page.segments.any { segment ->
                segment.tracks.any { it.init.assetId == asset.assetId } ||
                    segment.parts.any { it.asset.assetId == asset.assetId }
            }
        } ?: return ReplayUrlRefresh.Refused
        // No page means the asset is outside this snapshot, so it is refused before any lookup.
        if (!allowed(caller, authority, active)) return ReplayUrlRefresh.Refused
        return when (val answer = authority.media.locations(page, listOf(asset.assetId))) {
            is ReviewAnswer.Ready -> {
                // Rechecked because the lookup suspends, so a permission lost meanwhile refuses
                // the result.
                if (!allowed(caller, authority, active)) return ReplayUrlRefresh.Refused
                // Exactly one location gives a Fresh copy with the new URL and deadline, while
                // zero or several give Gone.
                answer.value.assets.singleOrNull()
                    ?.let { ReplayUrlRefresh.Fresh(asset.copy(url = it.url, urlDeadlineElapsedMs = it.urlDeadlineElapsedMs)) }
                    ?: ReplayUrlRefresh.Gone
            }
            is ReviewAnswer.Refused, ReviewAnswer.Stale -> ReplayUrlRefresh.Refused
            else -> ReplayUrlRefresh.Later
        }
    }
}
