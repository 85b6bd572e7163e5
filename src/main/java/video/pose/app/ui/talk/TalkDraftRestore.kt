package video.pose.app.ui.talk

/**
 * Carries only a token and text, a subset of TalkDraftOffer's fields.
 */
data class TalkDraftRestore(
    val token: Long,
    val text: String,
)
