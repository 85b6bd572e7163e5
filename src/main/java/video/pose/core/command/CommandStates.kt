package video.pose.core.command

/** The four states a command can be in. */
object CommandStates {
    /**
     * Each value is spelled exactly like its constant's name.
     */
    const val PENDING = "PENDING"
    const val SETTLED = "SETTLED"
    const val ASSERTED = "ASSERTED"
    const val ABANDONED = "ABANDONED"
}
