package video.pose.core.command

/**
 * The receipt vocabulary a command engine must answer with.
 */
object Outcomes {
    const val APPLIED = "APPLIED"
    const val DEDUPLICATED = "DEDUPLICATED"
    const val ALREADY_SATISFIED = "ALREADY_SATISFIED"
    const val REFUSED = "REFUSED"
    const val FAILED = "FAILED"

    /**
     * ALL must list every constant above, since a missing one is absent from the set.
     */
    val ALL: Set<String> = setOf(APPLIED, DEDUPLICATED, ALREADY_SATISFIED, REFUSED, FAILED)
}
