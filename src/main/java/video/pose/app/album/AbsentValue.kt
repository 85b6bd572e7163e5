/*
 * Suspending function that yields null without suspending or doing any work.
 */
package video.pose.app.album

private suspend fun absentValue(): Any? = null
