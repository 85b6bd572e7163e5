/*
 * Verification outcome: Verified carries a principal and lifetime, Refused carries a reason
 * string, while Transient and Abandoned carry no data.
 */
package video.pose.app.speech

sealed interface SpeechPrincipalVerification {
    data class Verified(
        val principal: SpeechPrincipal,
        val lifetime: SpeechReaderLifetime,
    ) : SpeechPrincipalVerification

    data class Refused(val reason: String) : SpeechPrincipalVerification

    data object Transient : SpeechPrincipalVerification

    data object Abandoned : SpeechPrincipalVerification
}
