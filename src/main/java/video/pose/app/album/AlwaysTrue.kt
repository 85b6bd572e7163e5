/*
 * Supplies a suspending string predicate that accepts every input without suspending.
 */
package video.pose.app.album

internal val alwaysTrue: suspend (String) -> Boolean = { true }
