/*
 * Battery percent with an expiry; current only when expiry is 0–6 minutes ahead.
 */
package video.pose.app.rider

data class CameraActivitySample(
    val percent: Int?,
    val expiresAtMs: Long
) {
    fun current(nowMs: Long) =
        expiresAtMs > nowMs && expiresAtMs - nowMs <= 360_000L
}
