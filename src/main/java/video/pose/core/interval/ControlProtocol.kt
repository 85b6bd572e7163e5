/*
 * Fixed name, HTTP header and path for version 4 of the control protocol.
 */
package video.pose.core.interval

object ControlProtocol {
    const val VERSION = 4
    const val NAME = "recording-intervals-v4"
    const val HTTP_HEADER = "X-Pose-Control-Protocol"
    const val HTTP_PATH = "/control/v4"
}
