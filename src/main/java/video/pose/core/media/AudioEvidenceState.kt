/*
 * Accumulates one capture's source facts as an append-only event log and tracks why it became
 * invalid. start opens an empty log, and each append returns a new state holding the merged batch,
 * with the reason recomputed by AudioTimingEvidence.factError over the whole log. The receiver is
 * never modified, so callers must keep the returned state.
 */
package video.pose.core.media

class AudioEvidenceState private constructor(
    val captureId: AudioCaptureId,
    val profileDigest: String,
    val facts: List<AudioSourceFact>,
    val invalidReason: AudioEvidenceReason?,
) {
    /**
     * The first reason sticks: once set, this and append return the same instance.
     */
    fun invalidate(reason: AudioEvidenceReason): AudioEvidenceState =
        if (invalidReason != null) this else AudioEvidenceState(captureId, profileDigest, facts, reason)

    fun append(captureId: AudioCaptureId, firstEvent: Long, facts: List<AudioSourceFact>): AudioEvidenceState {
        if (invalidReason != null) return this
        if (captureId != this.captureId) return invalidate(AudioEvidenceReason.FOREIGN_CAPTURE)
        if (firstEvent < 0) return invalidate(AudioEvidenceReason.MALFORMED)
        if (facts.size > 65_536) return invalidate(AudioEvidenceReason.BUDGET)
        // The budget applies per batch: more than 65,536 AU refs in Part facts or decoded AU
        // counts in Decode facts rejects the batch before anything is merged.
        var parts = 0L; var decodes = 0L
        facts.forEach { f ->
            if (f is AudioSourceFact.Part) parts += f.binding.orderedAuRefs.size
            if (f is AudioSourceFact.Decode) decodes += f.summary.decodedFramesPerAu.size
            if (parts > 65_536 || decodes > 65_536) return invalidate(AudioEvidenceReason.BUDGET)
        }
        // This is a working copy, so a rejected batch leaves this state's facts untouched.
        val next = this.facts.toMutableList()
        // An ArithmeticException or IllegalArgumentException thrown inside, by the index sum or
        // the fact calls, becomes OVERFLOW or MALFORMED.
        return try {
            // Events already held must replay unchanged; new ones must follow without a gap.
            facts.forEachIndexed { i, incoming ->
                val index = AudioEvidenceMath.add(firstEvent, i.toLong())
                val fact = freezeFact(incoming)
                when {
                    index < next.size -> if (next[index.toInt()] != fact) return invalidate(AudioEvidenceReason.CHANGED_REPLAY)
                    index > next.size -> return invalidate(AudioEvidenceReason.EVENT_GAP)
                    // Nothing may follow a Terminal fact, even within the same batch.
                    next.lastOrNull() is AudioSourceFact.Terminal -> return invalidate(AudioEvidenceReason.AFTER_TERMINAL)
                    next.size == 65_536 -> return invalidate(AudioEvidenceReason.BUDGET)
                    else -> next += fact
                }
            }
            val frozen = next.immutable()
            AudioEvidenceState(this.captureId, profileDigest, frozen, AudioTimingEvidence.factError(this.captureId, profileDigest, frozen))
        } catch (_: ArithmeticException) { invalidate(AudioEvidenceReason.OVERFLOW) }
        catch (_: IllegalArgumentException) { invalidate(AudioEvidenceReason.MALFORMED) }
    }

    companion object {
        fun start(captureId: AudioCaptureId, profileDigest: String) =
            AudioEvidenceState(captureId, profileDigest, emptyList(), AudioTimingEvidence.factError(captureId, profileDigest, emptyList()))
    }
}
