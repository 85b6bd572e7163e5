/*
 * A suspending function that does nothing and returns Unit at once.
 */
package video.pose.app.album

internal suspend fun runMarksSuspendNoop(): Unit = Unit
