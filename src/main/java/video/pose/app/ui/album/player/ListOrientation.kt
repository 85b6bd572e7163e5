/*
 * Screen orientation that picks the branch listLayout runs.
 */
package video.pose.app.ui.album.player

enum class ListOrientation { PORTRAIT, LANDSCAPE }
