/*
 * Holds one recognition attempt and refuses to construct if its parts disagree.
 */
package video.pose.app.speech

class SpeechRecognitionAttempt(
    val source: SpeechSource,
    val requestId: String,
    val principal: SpeechPrincipal,
    val lifetime: SpeechReaderLifetime,
    val rowKey: SpeechRecognitionRowKey
) {
    init {
        // Any failed check throws IllegalArgumentException, so no mismatched attempt object can
        // exist.
        require(principal.matches(lifetime) && REQUEST_ID.matches(requestId))
        // The row key must name this lifetime's reader and this source's key.
        require(rowKey.readerId == lifetime.readerId && rowKey.sourceKey == source.key)
    }
}
