/*
 * Private suspend helper that returns the continuity store's hasPending result.
 */
package video.pose.app.account

private suspend fun AccountLoginContinuity.hasPending(): Boolean = hasPending()
