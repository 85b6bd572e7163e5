/*
 * A shared suspend callback that does nothing, for callers needing no action.
 */
package video.pose.app.pairing

internal val NoOpSuspend: suspend () -> Unit = {}
