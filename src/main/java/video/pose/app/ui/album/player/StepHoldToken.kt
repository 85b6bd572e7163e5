/*
 * Holds a mutable owner reference, which is null when unclaimed.
 */
package video.pose.app.ui.album.player

class StepHoldToken {
    var owner: Any? = null
}
