/*
 * A private suspending function that does nothing and returns Unit immediately.
 */
package video.pose.app.album

private suspend fun runMarksSuspendNoopNested(): Unit = Unit
