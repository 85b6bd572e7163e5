/*
 * Passes the reserve flag to AppGraph's storage check and returns its verdict.
 */
package video.pose.app

internal class StorageReserveCheck(private val graph: AppGraph) : (Boolean) -> Boolean {
    override fun invoke(reserve: Boolean): Boolean = graph.storageReserveOk(reserve)
}
