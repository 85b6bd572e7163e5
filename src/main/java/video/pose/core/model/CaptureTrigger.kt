/*
 * String constants for three trigger sources, each value equal to its own name.
 */
package video.pose.core.model

object CaptureTrigger {
    const val COMMAND = "COMMAND"
    const val BEACON = "BEACON"
    const val LOCAL = "LOCAL"
}
