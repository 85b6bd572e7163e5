package video.pose.app.rider

import video.pose.app.AppGraph

/** Whether the given camera allows this device. */
private class CameraAllowance(private val graph: AppGraph) : (String) -> Boolean {
    /**
     * Delegates each query to the graph, with no result cached here.
     */
    override fun invoke(target: String): Boolean = graph.cameraAllowsMe(target)
}
