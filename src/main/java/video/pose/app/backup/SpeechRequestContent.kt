/*
 * Holds one speech request record as a serializable value, carrying its source payload as a JSON
 * string alongside reader, epoch, pending and timing fields.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from encoded input; they then decode to null or empty
 * strings.
 */
@Serializable
data class SpeechRequestContent(
    val readerId: String,
    val epoch: Long,
    val sourceKey: String,
    val sourceJson: String,
    val requestId: String,
    val pending: Boolean,
    val createdAtMs: Long,
    val principalDeviceId: String? = null,
    val principalAccountId: String? = null,
    val principalBindingVersion: Long? = null,
    val namespace: String = "",
    val entryId: String = "",
    val logicalId: String = ""
)
