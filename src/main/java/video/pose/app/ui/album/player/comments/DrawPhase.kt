/*
 * The drawing phases, in declaration order: none, seeking, opening and drawing.
 */
package video.pose.app.ui.album.player.comments

enum class DrawPhase {
    NONE,
    SEEKING,
    OPENING,
    DRAWING,
}
