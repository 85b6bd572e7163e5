package video.pose.app.rider

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.AlbumAuthority

/**
 * Emits the signed album exchange for [camera], or `null` when the exchange throws; the failure
 * never escapes the flow.
 */
internal suspend fun FlowCollector<String?>.emitExchange(
    authority: AlbumAuthority,
    camera: String,
) {
    // Any throwable from the exchange becomes null, so collectors never receive an error.
    val signed = runCatching { authority.exchange(camera) }.getOrNull()
    emit(signed)
}
