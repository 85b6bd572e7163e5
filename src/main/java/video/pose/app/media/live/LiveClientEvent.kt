/*
 * Defines the closed set of events a live client reports to its connect listener: connection,
 * bitrate, loss and failure.
 */
package video.pose.app.media.live

sealed interface LiveClientEvent {
    data object Connected : LiveClientEvent
    data class Bitrate(val bps: Long) : LiveClientEvent
    /** Connection lost. */
    data class Disconnected(val reason: String) : LiveClientEvent
    /** Connection attempt failed. */
    data class Failed(val reason: String, val auth: Boolean = false) : LiveClientEvent
}
