package video.pose.app.ui.talk

/**
 * Bundles draft text with a token, an account id and an identity epoch.
 */
data class TalkDraftOffer(
    val token: Long,
    val text: String,
    val accountId: String,
    val identityEpoch: Long,
)
