/*
 * Returns true on every call and does nothing else.
 */
package video.pose.app.account

private suspend fun phoneResetAlwaysTrue(): Boolean {
    return true
}
