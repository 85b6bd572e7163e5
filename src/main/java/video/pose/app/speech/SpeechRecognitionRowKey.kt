/*
 * Key identifying a stored recognition request row by reader, epoch and source.
 */
package video.pose.app.speech

data class SpeechRecognitionRowKey(
    val readerId: String,
    val epoch: Long,
    val sourceKey: String,
)
