package video.pose.core.media

/**
 * The stream's final timing disposition, built from the appender's ledger
 * facts joined with the stream's video evidence.
 *
 *  - [state] — never OPEN: INVALID exactly when there is a veto reason or
 *    any carrier part; FINALISED only with a finalise marker; UNFINALISED
 *    only without one.
 *  - [video] — the video evidence of the stream.
 *  - [assured] / [assuredErrorBoundUs] — true iff FINALISED with a video
 *    maximum; the assured error bound is the video maximum and null
 *    otherwise.
 *  - [refused] — video parts existed and none are assured.
 */
data class StreamTimingDisposition(
    val streamId: String,
    val cameraId: String,
    val executionId: Long,
    val bootId: String,
    val state: StreamTimingEvidence,
    val invalid: StreamTimingInvalid?,
    val carrierParts: Int,
    val finalisedElapsedMs: Long?,
    val video: StreamVideoEvidence,
) {
    init {
        // These checks restate how StreamTimingFacts classifies; a hand-built disposition whose
        // state disagrees with its own veto and marker fields fails here.
        require(state != StreamTimingEvidence.OPEN) { "an open stream has no disposition" }
        // [state] and the vetoes agree — the base class is never invented here
        require((state == StreamTimingEvidence.INVALID) == (invalid != null || carrierParts > 0)) {
            "invalid exactly with a veto"
        }
        // INVALID may still carry a marker; only FINALISED needs one and only UNFINALISED forbids
        // one.
        require(state != StreamTimingEvidence.FINALISED || finalisedElapsedMs != null) {
            "finalised only with the marker"
        }
        require(state != StreamTimingEvidence.UNFINALISED || finalisedElapsedMs == null) {
            "unfinalised only without the marker"
        }
    }

    /** Assured exactly when an assured error bound exists. */
    val assured: Boolean get() = assuredErrorBoundUs != null

    /** The assured error bound in whole microseconds — the video maximum on
     *  finalisation, nowhere else. */
    val assuredErrorBoundUs: Long? get() = video.maxErrorBoundUs?.takeIf { state == StreamTimingEvidence.FINALISED }

    /** Video parts existed and none are assured. */
    val refused: Boolean get() = video.parts > 0 && !assured

    /** An invalid stream ranks above any other. */
    val rank: Int get() = if (state == StreamTimingEvidence.INVALID) 1 else 0

    companion object {
        /**
         * Evaluate the final disposition from the ledger [facts] and the
         * stream's [video] part timings. Returns null while the stream is
         * still writing.
         */
        fun of(
            facts: StreamTimingFacts,
            cameraId: String,
            executionId: Long,
            bootId: String,
            video: Map<Long, PartTiming>,
        ): StreamTimingDisposition? {
            // This tests the writing flag, not the evidence, so a stream still writing gets no
            // disposition even if it already carries a veto or a finalise marker. Past this line
            // the evidence is never OPEN, so the init checks hold.
            if (facts.writing) return null // pending: no disposition
            return StreamTimingDisposition(
                streamId = facts.streamId,
                cameraId = cameraId,
                executionId = executionId,
                bootId = bootId,
                state = facts.evidence,
                invalid = facts.invalid,
                carrierParts = facts.carrierParts,
                finalisedElapsedMs = facts.finalisedElapsedMs,
                video = StreamVideoEvidence.of(video),
            )
        }
    }
}
