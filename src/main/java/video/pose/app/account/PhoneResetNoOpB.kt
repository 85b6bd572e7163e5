/*
 * Has an empty body, so calling it does nothing.
 */
package video.pose.app.account

private suspend fun phoneResetNoOpB() {
}
