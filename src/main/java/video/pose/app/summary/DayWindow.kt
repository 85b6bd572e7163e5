/*
 * Holds a start and end time, in milliseconds by their names, bounding one day.
 */
package video.pose.app.summary

data class DayWindow(val startMs: Long, val endMs: Long)
