package video.pose.app.album.nearby

import java.io.IOException

import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestWire
import video.pose.core.transfer.SecureChannel

/**
 * One page of a live preview's manifest. Marks the connection as having
 * used live preview first, then shares [listPage]'s malformed-page and
 * `busy` handling; a refusal is handed to [NearbyAlbumSource.liveRefusal].
 */
@Suppress("LongParameterList")
internal suspend fun SecureChannel.listPreviewPage(
    source: NearbyAlbumSource,
    held: NearbyAlbumSource.Connection,
    target: PlaybackTarget.Preview,
    after: String,
    startAtLiveEdge: Boolean,
): ReplayManifestResult {
    // This is set before sending, so the connection counts as having used live preview even if the
    // send or receive throws.
    held.liveUsed = true
    sendRaw(AlbumWire.listPreview(target.key.sessionId, target.key.previewId, after, startAtLiveEdge))
    val frame = receiveRaw()
    return when (AlbumWire.type(frame)) {
        // Listing frame.
        AlbumWire.LISTING -> try {
            // A frame without listing text throws here, so the catch below turns it into Invalid.
            val text = AlbumWire.listingText(frame) ?: throw IllegalStateException("Required value was null.")
            ReplayManifestResult.Page(
                ReplayManifestWire.decodePreview(text, target, source.mediaHost, source.nowMs(), false),
            )
        } catch (_: IllegalArgumentException) {
            ReplayManifestResult.Invalid
        } catch (_: IllegalStateException) {
            ReplayManifestResult.Invalid
        }
        // Busy frame.
        AlbumWire.BUSY -> {
            // The "preview_listing" reason sets this busy case apart from a run listing's.
            source.busy(held.cameraId, "preview_listing")
            ReplayManifestResult.Unreachable("nearby_busy")
        }
        // Refusal frame.
        AlbumWire.REFUSED -> source.liveRefusal(held, AlbumWire.refusal(frame), true)
        else -> throw IOException("nearby_protocol")
    }
}
