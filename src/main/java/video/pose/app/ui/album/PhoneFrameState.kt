/*
 * Holds one frame tool button's state: its tool, and whether it is pressed or disabled.
 */
package video.pose.app.ui.album

internal data class PhoneFrameState(val tool: PhoneFrameTool, val pressed: Boolean, val disabled: Boolean)
