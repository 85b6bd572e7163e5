package video.pose.app.calls

/**
 * Pure derivation of per-frame captions: which cue shows at stream offset t,
 * with its translation line — already aligned inside the returned pairs.
 * Real-timed when the backend ships cues, even-split by character weight
 * otherwise.
 */
object CallCaptions {
    /** Minimum time a cue stays shown. */
    private const val MIN_SHOW_MS = 1500L

    /** Why a host span has no captions YET. */
    enum class End {
        /** Still processing. */
        WAITING,
        /** Transcription unavailable. */
        UNAVAILABLE,
        /** No speech to caption in a completed span. */
        NO_SPEECH,
    }

    /** No real-timed cues → even-split by character weight (codepoints). */
    fun approx(text: String, durationMs: Long): List<SpanCue> {
        val lines = text.split('\n')
            .map { it.trim() }.filter { it.isNotEmpty() }
        val weights = lines.map { maxOf(1, it.codePointCount(0, it.length)) }
        val total = weights.sum().toDouble()
        var at = 0.0
        return lines.mapIndexed { i, line ->
            val d = durationMs * weights[i] / total
            SpanCue(Math.round(at), Math.round(d), line).also { at += d }
        }
    }

    /** Whether the transcript or its translation is still being processed. */
    fun pending(tr: SpanTranscript?): Boolean =
        tr == null || tr.status == "none" || tr.status == "pending" ||
            tr.translation?.status == "pending"

    /**
     * The caption end-state, decided from the final read: a missing
     * transcript ⇒ UNAVAILABLE if the read failed, WAITING otherwise;
     * `failed` ⇒ UNAVAILABLE; `empty` or `ready` with blank text ⇒ NO_SPEECH;
     * `ready` with text ⇒ NO_SPEECH unless its translation is still pending;
     * anything else ⇒ WAITING.
     */
    fun end(tr: SpanTranscript?, readFailed: Boolean): End = when {
        tr == null -> if (readFailed) End.UNAVAILABLE else End.WAITING
        tr.status == "failed" -> End.UNAVAILABLE
        tr.status == "empty" -> End.NO_SPEECH
        tr.status == "ready" && tr.text.isNullOrBlank() -> End.NO_SPEECH
        tr.status == "ready" -> End.NO_SPEECH
            .takeIf { tr.translation?.status != "pending" } ?: End.WAITING
        else -> End.WAITING
    }

    fun build(
        tr: SpanTranscript?,
        spanDurationMs: Long,
        clockOffsetMs: Long = 0L,
    ): List<CaptionCue> {
        if (tr == null || tr.status != "ready" || tr.text.isNullOrBlank()) return emptyList()
        val real = tr.cues?.takeIf { it.isNotEmpty() }
        val base = real?.map { SpanCue(it.offsetMs - clockOffsetMs, it.durationMs, it.text) }
            ?: approx(tr.text, spanDurationMs)
        val translation = tr.translation?.takeIf { it.status == "ready" }
        val aligned: List<String>? = when {
            translation == null -> null
            real != null -> translation.lines
            else -> translation.text?.split('\n')
                ?.map { it.trim() }?.filter { it.isNotEmpty() }
        }?.takeIf { it.size == base.size }
        return base.mapIndexedNotNull { i, cue ->
            val start = cue.offsetMs.coerceAtLeast(0)
            // Skip cues starting past the span or ending (with a 600 ms tail)
            // before it.
            if (start >= spanDurationMs || cue.offsetMs + cue.durationMs + 600 <= 0) return@mapIndexedNotNull null
            // Hold each cue for its duration plus the tail (at least
            // MIN_SHOW_MS), but not past the next cue's start or the span end.
            val holdEnd = if (i + 1 < base.size) base[i + 1].offsetMs.coerceAtLeast(0)
            else spanDurationMs
            val end = minOf(
                spanDurationMs, holdEnd,
                cue.offsetMs + maxOf(cue.durationMs + 600, MIN_SHOW_MS),
            )
            CaptionCue(
                startMs = start, endMs = end, text = cue.text,
                alt = aligned?.get(i),
            )
        }
    }

    /** The displayed caption for a playback offset. */
    fun at(cues: List<CaptionCue>, ms: Long): CaptionCue? =
        cues.firstOrNull { ms >= it.startMs && ms < it.endMs }
}
