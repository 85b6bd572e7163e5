/*
 * Supplies a suspending predicate that always answers true without suspending.
 */
package video.pose.app.camera

private val alwaysTrueSuspend: suspend () -> Boolean = { true }
