/*
 * Declares a source that, once started, passes Float roll values to a callback and returns a
 * function to the caller.
 */
package video.pose.app.ui

interface LevelSource {
    fun start(onRoll: (Float) -> Unit): () -> Unit
}
