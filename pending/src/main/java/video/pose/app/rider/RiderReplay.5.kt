package video.pose.app.rider

import kotlinx.coroutines.sync.withLock
import video.pose.app.media.playback.ReplayUrlRefresh
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayAtHome
import video.pose.core.media.ReplayManifestResult

class RiderReplay(
    private val log: (String) -> Unit,
    internal val elapsedMs: () -> Long,
) : AutoCloseable {

    /**
     * The whole refetch holds the session's refetch lock, so concurrent refreshes run one at a
     * time and a later caller can pick up an asset indexed by an earlier one.
     */
    private suspend fun refetch(current: Session, asset: ReplayAsset): ReplayUrlRefresh =
        current.refetch.withLock refetch@{

            // Unless the home check was asked, reuse the locally indexed asset when its URL
            // changed and has not expired yet.
            if (!ReplayAtHome.asked()) {
                // Only a URL different from the caller's counts, so the same expired URL is never
                // handed back; the deadline is checked against the elapsed clock.
                when (val local = current.cursor.projection()
                    ?.asset(asset.assetId)
                    ?.takeIf { it.url != asset.url && elapsedMs() < it.urlDeadlineElapsedMs }) {
                    null -> Unit
                    else -> return@refetch ReplayUrlRefresh.Fresh(local)
                }
            }

            val position = current.cursor.playbackAfter()
            val result = try {
                current.feed.page(position)
            } catch (cloud: ReplayCloudHandoff) {
                // The feed handed the session over to the cloud, so the cloud leg takes it.
                cloudHandoff(current)
                return@refetch ReplayUrlRefresh.Later
            }
            log("manifest refetch after=${position ?: "-"} result=${result::class.java.simpleName}")
            when (result) {
                is ReplayManifestResult.Page -> {
                    try {
                        // A page that does not fit the requested position is offered at the
                        // cursor's own position instead.
                        if (!current.cursor.accept(result.page, position)) {
                            current.cursor.accept(result.page, current.cursor.after)
                        }
                    } catch (wrong: IllegalArgumentException) {
                        // A page rejected with IllegalArgumentException on either attempt leaves
                        // playback to retry.
                        return@refetch ReplayUrlRefresh.Later
                    }
                    if (current.cursor.stale) {
                        val staleCause = current.cursor.staleCause
                        // A stale cursor with no recorded cause is fenced as "bounds".
                        fence(current, staleCause ?: "bounds")
                        return@refetch ReplayUrlRefresh.Later
                    }
                    // An accepted page that no longer lists this asset ends it as Gone.
                    val next = current.cursor.projection()?.asset(asset.assetId)
                        ?: return@refetch ReplayUrlRefresh.Gone
                    ReplayUrlRefresh.Fresh(next)
                }
                is ReplayManifestResult.Refused -> when (result.status) {
                    // Only 401 and 403 end playback; other refusals are retried later.
                    401, 403 -> {
                        refused(current, result.code == "not_paired")
                        ReplayUrlRefresh.Refused
                    }
                    else -> ReplayUrlRefresh.Later
                }
                else -> ReplayUrlRefresh.Later
            }
        }
}
