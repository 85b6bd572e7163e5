/*
 * Wraps an RTM token failure kind and an optional HTTP status in an IOException whose message
 * names both.
 */
package video.pose.app.interval

import java.io.IOException

class RtmTokenException(
    val failure: RtmTokenFailure,
    val status: Int? = null,
) : IOException("RTM token ${failure.name}${status?.let { " HTTP $it" }.orEmpty()}")
