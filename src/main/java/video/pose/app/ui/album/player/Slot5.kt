/*
 * Enumerates three slot choices: comment, join, or nothing.
 */
package video.pose.app.ui.album.player

enum class Slot5 { COMMENT, JOIN, NONE }
