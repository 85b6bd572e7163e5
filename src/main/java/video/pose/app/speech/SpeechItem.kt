/*
 * One source's status, optional text, version and update time in milliseconds.
 */
package video.pose.app.speech

data class SpeechItem(
    val source: SpeechSource,
    val status: SpeechStatus,
    val text: String?,
    val version: Long,
    val updatedAtMs: Long,
)
