/*
 * Suspending contract that turns a reader lifetime into a principal verification outcome.
 */
package video.pose.app.speech

interface SpeechPrincipalVerifier {
    suspend fun verifyPrincipal(lifetime: SpeechReaderLifetime): SpeechPrincipalVerification
}
