/*
 * A serializable record of one message: identifiers, sender, sequence, times, signed envelope, and
 * optional end data, blob, voice and assets.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing when decoding and then take those defaults; the others
 * are required.
 */
@Serializable
data class TalkMessageContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val groupId: String,
    val generation: Long,
    val epoch: String,
    val sender: String,
    val authorSeq: Long,
    val kind: String,
    val sentAtMs: Long,
    val receivedAtMs: Long? = null,
    val envelope: String,
    val sig: String,
    val endJson: String? = null,
    val endSig: String? = null,
    val blobId: String? = null,
    val voice: TalkVoiceContent? = null,
    val assets: List<TalkAssetContent> = emptyList(),
)
