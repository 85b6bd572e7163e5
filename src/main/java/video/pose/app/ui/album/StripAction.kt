/*
 * Lists the three actions a strip can take: LEAVE, DOWNLOAD or NONE.
 */
package video.pose.app.ui.album

enum class StripAction { LEAVE, DOWNLOAD, NONE }
