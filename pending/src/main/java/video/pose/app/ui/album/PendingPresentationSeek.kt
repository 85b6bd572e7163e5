package video.pose.app.ui.album

/**
 * Pairs a seek position in ms with the presentation it targets.
 */
internal data class PendingPresentationSeek(
    val identity: PresentationIdentity,
    val positionMs: Long,
)
