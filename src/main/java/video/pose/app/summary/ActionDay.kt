package video.pose.app.summary

import java.time.LocalDate

/**
 * One {day, changes[]} block. `dayStartMs` is the midnight epoch
 * (milliseconds) of that day, if known.
 */
data class ActionDay(
    val day: LocalDate,
    val changes: List<ProposalChange>,
    val dayStartMs: Long? = null,
)
