package video.pose.core.command

/** The two command types. */
object CommandTypes {
    const val START_RUN = "START_RUN"
    const val STOP_RUN = "STOP_RUN"

    /**
     * CommandHint.decode rejects any type missing from this set, so add new types here.
     */
    val ALL = setOf(STOP_RUN, START_RUN)
}
