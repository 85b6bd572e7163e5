/*
 * Suspending function with an empty body that returns at once without suspending.
 */
package video.pose.app.album

private suspend fun settleUnit() {}
