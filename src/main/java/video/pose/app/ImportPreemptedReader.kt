package video.pose.app

/**
 * Reads the current import-preemption flag from [AppGraph].
 */
internal class ImportPreemptedReader(
    private val graph: AppGraph,
) : () -> Boolean {
    /**
     * Asks the graph each time, so a changed flag shows next call.
     */
    override fun invoke(): Boolean = graph.importPreempted()
}
