/*
 * Holds a width and height pair as floats.
 */
package video.pose.app.ui.calls

data class CallSize(val w: Float, val h: Float)
