/*
 * Reader identifier with identity epoch; construction throws IllegalArgumentException when
 * readerId is empty.
 */
package video.pose.app.speech

data class SpeechReaderLifetime(
    val readerId: String,
    val identityEpoch: Long,
) {
    init {
        require(readerId.isNotEmpty()) { "invalid reader" }
    }
}
