/*
 * Defines two fit values, NORMAL and TIGHT, with no behaviour attached.
 */
package video.pose.app.ui.album.player.comments

enum class PillFit { NORMAL, TIGHT }
