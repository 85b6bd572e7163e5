/*
 * Holds one stored chat message as a flat record of identity, ordering sequences, timestamps,
 * signed envelope data, delivery state and voice verification flags.
 */
package video.pose.app.chat

data class ChatMessageRow(
    val id: String,
    val owner: String,
    val groupId: String,
    val sender: String,
    val epoch: String,
    val authorSeq: Long,
    val kind: String,
    val sentAtMs: Long,
    val receivedAtMs: Long,
    val arrivalSeq: Long,
    val serverSeq: Long?,
    val envelope: String,
    val sig: String,
    val endJson: String?,
    val endSig: String? = null,
    val blobId: String?,
    val state: String,
    val localAcks: Int,
    val live: Boolean,
    val liveUntilMs: Long? = null,
    val liveSession: String? = null,
    val liveOrder: Long? = null,
    val seenAtMs: Long?,
    val heardAtMs: Long?,
    val pinned: Boolean,
    val endUploaded: Boolean,
    val generation: Long = 0L,
    val complete: Boolean = false,
    val via: String? = null,
    val hidden: Boolean = false,
    val withdrawTarget: String? = null,
    val voiceVerified: Boolean = false,
    val endIncomplete: Boolean = false,
    val voiceVerifyFailures: Int = 0,
    val voiceUnrecoverable: Boolean = false,
) {
    /**
     * Lives outside the constructor, so it stays mutable and is left out of equals, hashCode, copy
     * and toString; copy resets it to false.
     */
    var backlogDismissed: Boolean = false
}
