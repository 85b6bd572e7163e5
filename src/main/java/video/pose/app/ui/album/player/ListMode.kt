/*
 * Placement modes that a layout reports for the list.
 */
package video.pose.app.ui.album.player

enum class ListMode { RAIL, SHEET, SIDE, HIDDEN }
