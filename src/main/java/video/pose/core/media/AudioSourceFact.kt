/*
 * Wraps each kind of audio evidence in one sealed type, so an exhaustive when over the variants
 * must handle every kind.
 */
package video.pose.core.media

sealed interface AudioSourceFact {
    data class Part(val binding: AudioPartBinding) : AudioSourceFact
    data class Input(val span: AudioInputSpan) : AudioSourceFact
    data class OutputEos(val codecEpoch: String) : AudioSourceFact
    data class Read(val span: PcmReadSpan) : AudioSourceFact
    data class Au(val au: AudioOutputAu) : AudioSourceFact
    data class Anchor(val anchor: PhysicalAudioAnchor) : AudioSourceFact
    data class Decode(val summary: AudioDecodeSummary) : AudioSourceFact
    data class Terminal(val terminal: AudioSourceTerminal) : AudioSourceFact
    /**
     * Invalid holds only a reason, with none of the evidence the other eight variants carry.
     */
    data class Invalid(val reason: AudioEvidenceReason) : AudioSourceFact
}
