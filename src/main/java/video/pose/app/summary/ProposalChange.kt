package video.pose.app.summary

/**
 * A single difference between a draft and a proposal, within one [section].
 *
 * [name] is the display label; [index] is the position in the saved list.
 * [before]/[after] hold the old and new values, [linkBefore]/[linkAfter]
 * the old and new links.
 */
data class ProposalChange(
    val section: ChangeSection,
    val kind: ChangeKind,
    val index: Int? = null,
    val name: String? = null,
    val before: String? = null,
    val after: String? = null,
    val linkBefore: DaySummaryLink? = null,
    val linkAfter: DaySummaryLink? = null,
)
