package video.pose.app.summary

/**
 * Supporting detail for one summary card: its contributing days, the chosen
 * fact, and a mention total.
 */
data class SummaryCardDetail(
    val days: List<ActionDay> = emptyList(),
    val fact: ActionFact? = null,
    val mentions: Int = 0,
)
