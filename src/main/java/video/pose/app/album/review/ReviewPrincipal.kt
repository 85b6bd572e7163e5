/*
 * A review identity of device, account, binding version and identity epoch.
 */
package video.pose.app.album.review

data class ReviewPrincipal(
    val deviceId: String,
    val accountId: String,
    val bindingVersion: Long,
    val identityEpoch: Long
) {
    /**
     * Construction throws IllegalArgumentException on bad input; bindingVersion must be 1 through
     * 2^53 − 1, so 2^53 fails.
     */
    init {
        require(
            deviceId.reviewId() &&
                accountId.reviewId() &&
                bindingVersion in 1 until (1L shl 53) &&
                identityEpoch >= 0
        )
    }
}
