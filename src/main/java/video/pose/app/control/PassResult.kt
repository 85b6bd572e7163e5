package video.pose.app.control

/**
 * How one pass ended. `Incomplete` and `Owed` carry the reasons the pass did not finish.
 */
sealed interface PassResult {
    /**
     * Only the two data classes carry reasons; these objects carry none.
     */
    data object Complete : PassResult
    data object LanesActive : PassResult
    data class Incomplete(val reasons: List<String>) : PassResult
    data class Owed(val reasons: List<String>) : PassResult
}
