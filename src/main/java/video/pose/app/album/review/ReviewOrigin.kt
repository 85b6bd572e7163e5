/*
 * Holds the identifying digests, creator account and binding evidence, channel and generation for
 * one review run; equality and copying come from the data class.
 */
package video.pose.app.album.review

data class ReviewOrigin(
    val key: ReviewRunKey,
    val kind: String,
    val creationDigest: String,
    val assertionDigest: String,
    val creatorAccountId: String,
    val creatorBindingEvidence: String,
    val evidenceDigest: String,
    val channelId: String,
    val generation: Long
)
