/*
 * Stores a PipCorner and a large flag, defaulting to BR and false.
 */
package video.pose.app.ui.album

internal data class PipPrefs(val corner: PipCorner = PipCorner.BR, val large: Boolean = false)
