/*
 * Returns its Boolean argument unchanged, so true stays true and false stays false.
 */
package video.pose.app.rider

internal fun passThrough(it: Boolean) = it
