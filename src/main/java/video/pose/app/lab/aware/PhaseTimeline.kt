package video.pose.app.lab.aware

/**
 * Records the instant each [Phase] is reached, in enum order, with the time since the
 * first mark and since the previous one.
 */
class PhaseTimeline(private val nowMs: () -> Long) {

    data class Mark(val phase: Phase, val atMs: Long, val sinceRequestMs: Long, val sincePreviousMs: Long)
    private val marks = mutableListOf<Mark>()

    /** The next phase in enum order that has not been marked yet, or null when all are. */
    val pending: Phase? get() = Phase.entries.getOrNull(marks.size)
    val complete: Boolean get() = pending == null
    val all: List<Mark> get() = marks.toList()
    /**
     * Marks are stored in enum order, so a phase's ordinal is also its index in the list.
     */
    fun of(phase: Phase): Mark? = marks.getOrNull(phase.ordinal)

    /** Throws when [phase] is not the pending one, whether out of order or marked twice. */
    fun mark(phase: Phase): Mark {
        check(phase == pending) { "phase ${phase.wire} out of order; expected ${pending?.wire ?: "none"}" }
        val now = nowMs()
        // The first mark gets 0 for both spans. Marks at 100 and 250 give the second one 150 since
        // the request and 150 since the previous mark.
        val first = marks.firstOrNull()?.atMs ?: now
        val previous = marks.lastOrNull()?.atMs ?: now
        return Mark(phase, now, now - first, now - previous).also { marks += it }
    }
}
