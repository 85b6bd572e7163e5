package video.pose.app.album

/**
 * One appended voice-over, keyed by rider, session, run and [id]. [arg] is
 * `riderId|sessionId|runId|id`.
 */
data class VoiceoverKey(val riderId: String, val sessionId: String, val runId: String, val id: String) {
    val run: RunKey get() = RunKey(riderId, ClipKey(sessionId, runId))

    fun arg(): String = listOf(riderId, sessionId, runId, id).joinToString("|")

    // Parsing requires four segments, the first three non-empty and `id` accepted by [validId].
    companion object {
        private val ID = Regex("")

        /** Whether [id] matches the [ID] pattern. */
        fun validId(id: String): Boolean = id.matches(ID)

        fun parse(arg: String?): VoiceoverKey? {
            val p = arg?.split('|') ?: return null
            return p.takeIf { it.size == 4 }?.takeIf { p.take(3).all { s -> s.isNotEmpty() } && validId(p[3]) }
                ?.let { VoiceoverKey(p[0], p[1], p[2], p[3]) }
        }
    }
}
