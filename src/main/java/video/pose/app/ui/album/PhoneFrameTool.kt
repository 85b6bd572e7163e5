/*
 * Lists the five frame tools a PhoneFrameState can name.
 */
package video.pose.app.ui.album

enum class PhoneFrameTool { CROP, ROTATE, FLIP, TRIM, ZOOM }
