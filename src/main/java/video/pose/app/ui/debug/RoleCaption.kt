/*
 * Holds a caption's text and a boolean error flag, compared by value.
 */
package video.pose.app.ui.debug

internal data class RoleCaption(val text: String, val error: Boolean)
