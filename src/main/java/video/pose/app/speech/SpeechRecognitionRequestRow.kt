/*
 * Flat record of one recognition request, keyed by reader, epoch and source.
 */
package video.pose.app.speech

data class SpeechRecognitionRequestRow(
    val readerId: String,
    val epoch: Long,
    val sourceKey: String,
    val sourceJson: String,
    val requestId: String,
    val pending: Boolean,
    val createdAtMs: Long,
    val principalDeviceId: String? = null,
    val principalAccountId: String? = null,
    val principalBindingVersion: Long? = null
)
