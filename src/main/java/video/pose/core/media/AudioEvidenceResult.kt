/*
 * Outcome of settling audio evidence: a consistent-facts manifest, or an unknown reason with its
 * disposition.
 */
package video.pose.core.media

sealed interface AudioEvidenceResult {
    data class ConsistentFacts(val manifest: AudioEvidenceManifest) : AudioEvidenceResult
    data class Unknown(val reason: AudioEvidenceReason, val disposition: AudioEvidenceDisposition) : AudioEvidenceResult
}
