/*
 * Holds the creation record resolved for one recording output key, with creator, channel,
 * generation and digests.
 */
package video.pose.app.album.recording

data class RecordingCreationEvidence(
    val receiptId: String,
    val key: RecordingOutputKey,
    val creationDigest: String,
    val creatorAccountId: String,
    val creatorDeviceId: String,
    val creatorBindingVersion: Long,
    val channelId: String,
    val generation: Long,
    val evidenceDigest: String
)
