/*
 * Supplies a suspending action that does nothing and returns at once.
 */
package video.pose.app.camera

private val emptySuspendAction: suspend () -> Unit = {}
