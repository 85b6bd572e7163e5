package video.pose.app.album.nearby

import java.io.IOException

import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestWire
import video.pose.core.media.ReplayRun
import video.pose.core.transfer.SecureChannel

/**
 * Nearby list page: the recorded-run paginated listing of [NearbyAlbumSource].
 */

/**
 * One page of the run's manifest. A malformed page is [ReplayManifestResult.Invalid];
 * an unexpected frame type throws [IOException].
 * [after] is the cursor from the previous page.
 */
internal suspend fun SecureChannel.listPage(
    source: NearbyAlbumSource,
    run: ReplayRun,
    after: String,
    held: NearbyAlbumSource.Connection,
): ReplayManifestResult {
    // The reply is read straight after the request, so the next frame on the channel is taken as
    // this page's answer.
    sendRaw(AlbumWire.listRun(run.key.sessionId, run.key.runId, after))
    val frame = receiveRaw()
    // Only frame types 32, 46 and 47 are answers. Any other type breaks the protocol and throws,
    // unlike a malformed page.
    return when (AlbumWire.type(frame)) {
        // Listing frame.
        AlbumWire.LISTING -> try {
            // A malformed page is reported as data, not a crash: both the
            // frame's shape and the grammar can refuse.
            val text = AlbumWire.listingText(frame) ?: throw IllegalStateException("Required value was null.")
            ReplayManifestResult.Page(
                ReplayManifestWire.decode(text, run, source.mediaHost, source.nowMs(), false),
            )
        } catch (_: IllegalArgumentException) {
            // Grammar errors and a missing listing text both become Invalid. Any other exception
            // reaches the caller.
            ReplayManifestResult.Invalid
        } catch (_: IllegalStateException) {
            ReplayManifestResult.Invalid
        }
        // Busy frame.
        AlbumWire.BUSY -> {
            // The busy camera is recorded with the "listing" reason before the page is reported
            // unreachable.
            source.busy(held.cameraId, "listing")
            ReplayManifestResult.Unreachable("nearby_busy")
        }
        // Refusal frame.
        AlbumWire.REFUSED -> ReplayManifestResult.Unreachable(
            "nearby_refused_${AlbumWire.refusal(frame) ?: "unknown"}",
        )
        else -> throw IOException("nearby_protocol")
    }
}
