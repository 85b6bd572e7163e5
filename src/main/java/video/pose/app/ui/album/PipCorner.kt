/*
 * Lists the four corner values PipPrefs chooses from.
 */
package video.pose.app.ui.album

internal enum class PipCorner { TL, TR, BL, BR }
