/*
 * Elapsed milliseconds within one boot; construction throws on a blank boot id or a negative time.
 */
package video.pose.core.interval

data class CameraInstant(
    val bootId: String,
    val elapsedMs: Long,
) {
    init {
        require(bootId.isNotBlank() && elapsedMs >= 0)
    }
}
