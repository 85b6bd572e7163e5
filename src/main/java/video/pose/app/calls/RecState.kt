/*
 * String constants naming recording states; Recording.state defaults to OFF.
 */
package video.pose.app.calls

object RecState {
    const val OFF = "off"
    const val STARTING = "starting"
    const val ON = "on"
    const val STOPPING = "stopping"
}
