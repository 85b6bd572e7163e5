/*
 * String values for ringing modes, visible only within this module.
 */
package video.pose.app.calls

/** Notification ringing modes. */
internal object NotifyMode {
    const val OFF = "off"
    const val SILENT = "silent"
    const val RING = "ring"
}
