package video.pose.app.ui.album.player.comments

import video.pose.app.album.VoiceoverEvent
import video.pose.app.album.VoiceoverTimeline

/**
 * The three kinds of contribution, ordered from least to most asking:
 * VoiceComment < VoiceOver < Feedback. The order is what [promote] compares.
 */
enum class TakeKind(
    val wire: String,
) {
    /**
     * Declaration order is the enum's natural order, which maxOf in promote compares; reordering
     * these entries changes promotion.
     */
    VOICE_COMMENT(wire = "voicecomment"),
    VOICE_OVER(wire = "voiceover"),
    FEEDBACK(wire = "feedback");

    /** Every kind but a voice comment is badged in the media. */
    val inMediaBadge: Boolean
        get() = this != VOICE_COMMENT

    val recordingType: RecordingType
        get() =
            when (this) {
                VOICE_COMMENT -> RecordingType.VOICECOMMENT
                VOICE_OVER -> RecordingType.VOICEOVER
                FEEDBACK -> RecordingType.FEEDBACK
            }

    /** A take rises with what it asked — never falls below its current kind. */
    fun promote(event: TakeEvent): TakeKind = maxOf(this, event.atLeast)

    /**
     * Classifying an empty set of events yields VOICE_COMMENT.
     */
    companion object {
        // Matches the wire string exactly; a null or unknown string gives null.
        fun of(wire: String?): TakeKind? = entries.firstOrNull { it.wire == wire }

        /** The highest kind any of the events asks for, starting from a voice comment. */
        fun classify(events: Iterable<TakeEvent>): TakeKind = events.fold(VOICE_COMMENT) { kind, event -> kind.promote(event) }
    }
}

/** Minimum gap between a take's start and its stop, and between its preview
 *  and its send. */
internal const val TAKE_GUARD_MS = 500L

/** What an input means given the phase, and the effect it commands. Pure:
 *  the host applies the effects. */
internal fun takeNext(s: TakeState, ev: TakeInput): TakeStep = when (ev) {
    is TakeInput.Mic -> when {
        // Only from a clean idle; a fresh attempt starts from a blank state.
        s.phase == TakePhase.IDLE && s.discarded == null ->
            TakeStep(
                TakeState(
                    phase = TakePhase.ARMING,
                    attempt = s.attempt + 1,
                ),
                TakeEffect.SeekAnchor,
            )
        else -> TakeStep(s)
    }
    is TakeInput.Armed ->
        if (s.phase == TakePhase.ARMING) TakeStep(s, TakeEffect.StartRecorder) else TakeStep(s)
    // A late Started for this attempt then finds IDLE and is abandoned, because the attempt number
    // is kept.
    TakeInput.ArmFailed, TakeInput.StartFailed ->
        if (s.phase == TakePhase.ARMING) {
            // The arm never produced a recording: back to idle.
            TakeStep(s.copy(phase = TakePhase.IDLE))
        } else TakeStep(s)
    is TakeInput.Started ->
        if (s.phase == TakePhase.ARMING && ev.attempt == s.attempt)
            // The attempt check drops a Started from an earlier arm. The kind restarts at
            // VOICE_COMMENT for every recording.
            TakeStep(
                s.copy(
                    phase = TakePhase.RECORDING,
                    kind = TakeKind.VOICE_COMMENT,
                    startedAt = ev.at,
                    ref = ev.ref,
                )
            )
        // A stale or unexpected start: nobody will end it, so abandon it.
        else TakeStep(s, TakeEffect.Abandon(ev.ref))
    // Stops earlier than TAKE_GUARD_MS after the start are ignored.
    is TakeInput.Stop ->
        if (s.phase == TakePhase.RECORDING && ev.at - s.startedAt >= TAKE_GUARD_MS)
            // With startedAt 1000, a Stop at 1400 is ignored and one at 1500 is accepted. After
            // that the phase is STOPPING, so StopRecorder is commanded only once.
            TakeStep(s.copy(phase = TakePhase.STOPPING), TakeEffect.StopRecorder)
        else TakeStep(s)
    is TakeInput.Interrupted -> when (s.phase) {
        // An interrupted recording still stops and goes on to seal, carrying the reason.
        TakePhase.RECORDING -> TakeStep(
            s.copy(phase = TakePhase.STOPPING, interrupted = ev.why),
            TakeEffect.StopRecorder,
        )
        // A Started arriving after this finds IDLE and is abandoned.
        TakePhase.ARMING -> TakeStep(s.copy(phase = TakePhase.IDLE, interrupted = ev.why))
        TakePhase.STOPPING ->
            if (s.interrupted == null)
                // The first reason wins; later interruptions never overwrite it.
                TakeStep(s.copy(interrupted = ev.why))
            else TakeStep(s)
        else -> TakeStep(s)
    }
    // Signals promote the kind monotonically while recording or stopping.
    is TakeInput.Signal ->
        if (s.phase == TakePhase.RECORDING || s.phase == TakePhase.STOPPING) {
            val promoted = s.kind.promote(ev.event)
            if (promoted != s.kind) TakeStep(s.copy(kind = promoted)) else TakeStep(s)
        } else TakeStep(s)

    is TakeInput.Sealed -> {
        // The seal may arrive while still RECORDING or already STOPPING.
        if (s.phase == TakePhase.STOPPING || s.phase == TakePhase.RECORDING) {
            // The kind never demotes: keep the higher of the live and sealed kinds.
            val kind = maxOf(s.kind, ev.take.kind)
            // The sealed take's own interruption reason takes precedence over the one kept in the
            // state.
            TakeStep(
                s.copy(
                    phase = TakePhase.PREVIEW,
                    kind = kind,
                    previewAt = ev.at,
                    take = ev.take.copy(
                        kind = kind,
                        interrupted = ev.take.interrupted ?: s.interrupted,
                    ),
                )
            )
        } else TakeStep(s)
    }
    TakeInput.SealFailed ->
        // Nothing to preview.
        if (s.phase == TakePhase.STOPPING || s.phase == TakePhase.RECORDING)
            // The kind and startedAt are left behind, but the next Mic builds a fresh state.
            TakeStep(s.copy(phase = TakePhase.IDLE, ref = null, take = null)) else TakeStep(s)

    TakeInput.Discard ->
        if (s.phase == TakePhase.PREVIEW && s.take != null)
            // The take is kept as discarded so UndoDiscard can bring it back. Until
            // finalizeDiscard clears it, Mic and Restored are refused.
            TakeStep(s.copy(phase = TakePhase.IDLE, take = null, discarded = s.take))
        else TakeStep(s)
    is TakeInput.Restored ->
        if (s.phase == TakePhase.IDLE && s.discarded == null)
            TakeStep(
                s.copy(
                    phase = TakePhase.PREVIEW, previewAt = 0L, take = ev.take,
                    // The kind comes with the restored take.
                    kind = ev.take.kind, ref = ev.take.ref,
                ),
            ) else TakeStep(s)
    TakeInput.UndoDiscard ->
        if (s.phase == TakePhase.IDLE && s.discarded != null)
            // A previewAt of 0 lets Send skip the guard, so an undone take can be sent at once.
            TakeStep(s.copy(phase = TakePhase.PREVIEW, previewAt = 0L, discarded = null, take = s.discarded))
        else TakeStep(s)
    is TakeInput.Send ->
        if (s.phase == TakePhase.PREVIEW && s.take != null &&
            (s.previewAt == 0L || ev.at - s.previewAt >= TAKE_GUARD_MS))
            // The take stays in the state so SendFailed can return to PREVIEW with it.
            TakeStep(s.copy(phase = TakePhase.SENDING), TakeEffect.Commit(s.take))
        else TakeStep(s)
    TakeInput.Sent -> // reset, keeping only the attempt counter
        if (s.phase == TakePhase.SENDING) TakeStep(TakeState(attempt = s.attempt)) else TakeStep(s)
    TakeInput.SendFailed -> // back to Preview: the take survived, try again
        if (s.phase == TakePhase.SENDING)
            // A retry is not held back by the guard.
            TakeStep(s.copy(phase = TakePhase.PREVIEW, previewAt = 0L)) else TakeStep(s)
}

/** Clears the discarded take and commands its drop; without one, nothing changes. */
internal fun finalizeDiscard(s: TakeState): TakeStep =
    s.discarded?.let { TakeStep(s.copy(discarded = null), TakeEffect.Drop(it)) } ?: TakeStep(s)

/** Any draw makes the take feedback. Otherwise an opening placement that is
 *  already playing makes it a voice-over, and the transport steps between
 *  consecutive placements promote the kind.
 */
internal fun classifyTimeline(timeline: VoiceoverTimeline, face: Boolean): TakeKind {
    if (face) return TakeKind.FEEDBACK
    var kind = TakeKind.VOICE_COMMENT
    var prev: VoiceoverEvent.At? = null
    // A return inside this inline lambda exits classifyTimeline itself.
    timeline.events.forEach { ev ->
        when (ev) {
            is VoiceoverEvent.Draw -> return TakeKind.FEEDBACK
            is VoiceoverEvent.At -> {
                val from = prev
                // Only the first placement's playing flag counts; it has no predecessor to step
                // from.
                if (from == null) {
                    if (ev.playing) kind = TakeKind.VOICE_OVER
                } else {
                    transportOf(from, ev)?.let { kind = kind.promote(it) }
                }
                // Only placements advance prev, so End and other events between two placements do
                // not break the pair.
                prev = ev
            }
            else -> {}
        }
    }
    return kind
}

/** The transport step between two consecutive placements. Null when the
 * placement is no step at all (same placement, progress only).
 */
internal fun transportOf(previous: VoiceoverEvent.At, next: VoiceoverEvent.At): TakeEvent.Transport? = when {
    // The order decides ties. A placement that starts playing at a new speed counts as PLAY, and a
    // speed change on another stream counts as SPEED, not SEEK.
    next.playing && !previous.playing -> TakeEvent.Transport(TakeEvent.Transport.Action.PLAY)
    next.speedK != previous.speedK -> TakeEvent.Transport(TakeEvent.Transport.Action.SPEED)
    next.cameraId == previous.cameraId && next.streamId == previous.streamId -> {
        val action = when {
            // A step is tested before a pause, so going from playing to paused at a new position
            // counts as STEP.
            !next.playing && next.sourcePtsUs != previous.sourcePtsUs -> TakeEvent.Transport.Action.STEP
            !next.playing && previous.playing -> TakeEvent.Transport.Action.PAUSE
            else -> null
        }
        action?.let { TakeEvent.Transport(it) }
    }
    else -> TakeEvent.Transport(TakeEvent.Transport.Action.SEEK) // other stream or camera
}

/** The placement every take opens its timeline with: the anchor at time
 * zero, paused.
 */
internal fun seedAt(anchor: ComposerMoment, speedK: Int = 1000): VoiceoverEvent.At =
    VoiceoverEvent.At(0, anchor.cameraId, anchor.streamId, anchor.sourcePtsUs, false, speedK)

/** A timeline holding only the seeded opening placement and its end. */
internal fun staticTimeline(anchor: ComposerMoment, durationMs: Long, speedK: Int = 1000): VoiceoverTimeline =
    VoiceoverTimeline(
        durationMs,
        listOf(seedAt(anchor, speedK), VoiceoverEvent.End(durationMs)),
    )
