package video.pose.core.rider

import java.io.IOException

import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.ControlLink

/** How the rider reaches a phone. */
interface RiderTransports {
    /** The pinned data endpoint (host:port:token), or null. */
    suspend fun lastEndpoint(cameraId: String): LanEndpointHint? = null
    /**
     * Null means no control link. The one-argument openData passes a null hint. openAwareStream
     * signals failure by throwing rather than by returning null.
     */
    suspend fun openControl(cameraId: String): ControlLink?
    suspend fun openData(cameraId: String): ByteStream? = openData(cameraId, null)

    /** Data by name: pinned first, bare host as the discovery fallback. */
    suspend fun openData(cameraId: String, hint: LanEndpointHint?): ByteStream?
    /** Wi-Fi Aware leg for [cameraId]. Throws when the link can't be
     *  opened. Default: unsupported. */
    suspend fun openAwareStream(cameraId: String): ByteStream =
        throw IOException("Wi-Fi Aware not supported")
}
