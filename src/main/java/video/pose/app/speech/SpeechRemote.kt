/*
 * Remote fetch operations for speech sources, each returning a SpeechFetch.
 */
package video.pose.app.speech

interface SpeechRemote {
    suspend fun query(
        sources: List<SpeechSource>,
        lifetime: SpeechReaderLifetime,
    ): SpeechFetch

    suspend fun retry(
        source: SpeechSource,
        lifetime: SpeechReaderLifetime,
    ): SpeechFetch

    /**
     * Returns Rejected unless an implementation overrides it.
     */
    suspend fun again(attempt: SpeechRecognitionAttempt): SpeechFetch = SpeechFetch.Rejected
}
