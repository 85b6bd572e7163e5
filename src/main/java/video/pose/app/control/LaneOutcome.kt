package video.pose.app.control

/** What one lane reported for its unit of work. */
sealed interface LaneOutcome {
    /** Done; carry on. */
    data object Continue : LaneOutcome

    /** The work went unanswered, with an optional retry delay. */
    data class Unanswered(val what: String, val retryInMs: Long? = null) : LaneOutcome

    /** The work failed, for the given reason. */
    data class Failed(val reason: String) : LaneOutcome

    /** Something needs attention. */
    data class Attention(val what: String) : LaneOutcome

    /** Nothing waiting. */
    data object Idle : LaneOutcome
}
