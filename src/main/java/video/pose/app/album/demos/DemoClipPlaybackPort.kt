/*
 * Decides whether and how a demo clip can play, all through one DemoClipSource. route offers
 * ORIGINAL_COPY only while the key is openable. capture bundles the key, the source as owner and
 * the published entry into a request. open first checks that the request still matches this
 * source, then plays the local copy if there is one. Otherwise, when streamWhenMissing is set, it
 * follows the copy and streams it.
 */
package video.pose.app.album.demos

import video.pose.app.album.AlbumPlaybackAnswer
import video.pose.app.album.AlbumPlaybackPort
import video.pose.app.album.AlbumPlaybackPreparation
import video.pose.app.album.AlbumPlaybackRequest
import video.pose.app.album.AlbumPlaybackRoute
import video.pose.app.album.AlbumReadKey
import video.pose.app.ui.album.DemoPlayback

/**
 * Playback for demo clips: an openable demo plays its local copy; when that copy is missing and
 * streaming is enabled, the copy is followed and streamed instead.
 */
class DemoClipPlaybackPort(private val source: DemoClipSource) : AlbumPlaybackPort {

    override fun route(key: AlbumReadKey): AlbumPlaybackRoute? =
        AlbumPlaybackRoute.ORIGINAL_COPY.takeIf { source.openable(key) }

    override fun capture(key: AlbumReadKey, route: AlbumPlaybackRoute): AlbumPlaybackRequest? {
        if (route != AlbumPlaybackRoute.ORIGINAL_COPY || !source.openable(key)) return null
        val entry = source.entryOf(key.sessionId) ?: return null
        // The trailing lambda checks openable again later, so a request made earlier can be
        // refused once the demo stops being openable.
        return AlbumPlaybackRequest(key, route, source, entry) {
            source.openable(key)
        }
    }

    override suspend fun open(request: AlbumPlaybackRequest): AlbumPlaybackAnswer {
        val entry = request.attachment as? DemoEntry.Published ?: return AlbumPlaybackAnswer.Unavailable(false)
        // The identity check (!==) turns away requests made by another source. These early
        // refusals answer Unavailable(false), unlike the Unavailable(true) given below when the
        // entry is valid but has no copy.
        if (request.owner !== source || !request.current()) return AlbumPlaybackAnswer.Unavailable(false)
        DemoPlayback.of(source.copies, entry)?.let { return AlbumPlaybackAnswer.Ready(it.playable) }
        return if (!source.streamWhenMissing) {
            AlbumPlaybackAnswer.Unavailable(true)
        } else {
            source.followCopy(entry)
            source.copies.stream(entry)?.let(AlbumPlaybackAnswer::Ready)
                ?: AlbumPlaybackAnswer.Unavailable(true)
        }
    }

    // Demos have no preparation step.
    override suspend fun prepare(request: AlbumPlaybackRequest): AlbumPlaybackPreparation =
        AlbumPlaybackPreparation.Unavailable(true)
}
