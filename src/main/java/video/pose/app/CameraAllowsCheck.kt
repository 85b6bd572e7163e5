/*
 * Predicate that asks AppGraph whether the issuer's camera allows this device.
 */
package video.pose.app

internal class CameraAllowsCheck(private val graph: AppGraph) : (String) -> Boolean {
    override fun invoke(issuer: String): Boolean = graph.cameraAllowsMe(issuer)
}
