package video.pose.core.internet

import kotlinx.serialization.Serializable
import video.pose.core.protocol.SelectionMark

/**
 * Defaults let kotlinx.serialization decode payloads that omit selection, settings or
 * previewWanted.
 */
@Serializable
/** What one rider currently wants: the requested asset ids plus optional selection, settings and preview demand. */
data class MediaWants(
    val rider: String,
    val assetIds: List<String>,
    /** Selection marks keyed by asset id. */
    val selection: Map<String, SelectionMark> = emptyMap(),
    /** Optional camera settings; null when none are sent. */
    val settings: CloudCameraSettings? = null,
    /** Whether the preview stream is wanted. */
    val previewWanted: Boolean = false,
)
