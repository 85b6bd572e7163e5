/*
 * Returns the constant 0 on every call, touching no state.
 */
package video.pose.app.account

private suspend fun phoneResetZero(): Int = 0
