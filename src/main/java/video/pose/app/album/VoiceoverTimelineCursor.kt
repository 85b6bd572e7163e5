package video.pose.app.album

/**
 * The one reader of a timeline, for anything that follows time. Forward
 * playback stays incremental (advance only moves forward, so a loop never
 * rescans); a seek replays [initial, t] once.
 */
class VoiceoverTimelineCursor(private val timeline: VoiceoverTimeline) {
    data class State(
        val at: VoiceoverEvent.At,
        val view: VoiceoverEvent.View,
        val drawing: MarkDrawing?,
        val ptsUs: Long,
    ) {
        val anchor: PlayheadFollow.Anchor
            get() = PlayheadFollow.Anchor(at.cameraId, at.streamId, at.sourcePtsUs, at.playing, at.speed, at.t)
    }

    private var index = -1
    /**
     * This assumes the first event is an At, which the builder's init requires.
     */
    private var at: VoiceoverEvent.At = timeline.events.first() as VoiceoverEvent.At
    private var view: VoiceoverEvent.View = VoiceoverTimeline.NO_VIEW
    private var drawing: MarkDrawing? = null
    private var drawnAt = 0L
    /**
     * Starts at -1 so advance(0) does not reset.
     */
    private var lastT = -1L

    /** State at an arbitrary [t], from scratch — for seeks and backwards jumps. */
    fun stateAt(t: Long): State {
        reset()
        return advance(t)
    }

    fun advance(t: Long): State {
        // Going back replays from the first event, because state is only built forward.
        if (t < lastT) reset() // played backwards across a loop, or the user jumped back
        lastT = t
        val events = timeline.events
        // Every event with t at or before the target is applied, including several at the same
        // time.
        while (index + 1 < events.size && events[index + 1].t <= t) {
            index++
            when (val e = events[index]) {
                is VoiceoverEvent.At -> at = e
                is VoiceoverEvent.View -> view = e
                is VoiceoverEvent.Draw -> {
                    drawing = e.drawing
                    drawnAt = e.t
                }
                is VoiceoverEvent.Clear -> drawing = null
                is VoiceoverEvent.Face, is VoiceoverEvent.End -> {}
            }
        }
        val anchor = PlayheadFollow.Anchor(at.cameraId, at.streamId, at.sourcePtsUs, at.playing, at.speed, at.t)
        // A stroke says "look here" for a moment, then gets out of the way.
        val shown = drawing?.takeIf { t - drawnAt < DRAWING_WINDOW_MS }
        // Past the clip's end, the position is computed at durationMs.
        return State(at, view, shown, anchor.positionUsAt(t.coerceAtMost(timeline.durationMs)))
    }

    private fun reset() {
        index = -1
        at = timeline.events.first() as VoiceoverEvent.At
        view = VoiceoverTimeline.NO_VIEW
        drawing = null
        drawnAt = 0
        lastT = -1
    }

    companion object {
        const val DRAWING_WINDOW_MS = 1_000L
    }
}
