/*
 * A server receipt for a created review run, naming its key, creator account, device and binding
 * version, channel, generation and two digests.
 */
package video.pose.app.album.review

data class ReviewCreationReceipt(
    val receiptId: String,
    val kind: String,
    val key: ReviewRunKey,
    val creationDigest: String,
    val creatorAccountId: String,
    val creatorDeviceId: String,
    val creatorBindingVersion: Long,
    val channelId: String,
    val generation: Long,
    val evidenceDigest: String,
)
