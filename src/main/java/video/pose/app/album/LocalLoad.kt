package video.pose.app.album

/**
 * A streaming camera's playback readiness.
 *
 * [aheadMs] is how far the stream is buffered ahead of the playhead and
 * [neededAheadMs] how far it has to be. [downloadedBytes] and [neededBytes]
 * describe an active download, when there is one. [decoderReady] separates
 * "still buffering" from "cannot decode", and [failed] marks a download that
 * did not finish normally. [blocked] marks a playhead that cannot advance on
 * this stream, [buffering] that the decoder is still catching up, and
 * [fullyLocal] that the whole file is already on disk.
 */
data class LocalLoad(
    val aheadMs: Long?,
    val neededAheadMs: Long,
    val downloadedBytes: Long? = null,
    val neededBytes: Long? = null,
    val decoderReady: Boolean,
    val buffering: Boolean = false,
    val blocked: Boolean = false,
    val failed: Boolean = false,
    val fullyLocal: Boolean = false,
)
