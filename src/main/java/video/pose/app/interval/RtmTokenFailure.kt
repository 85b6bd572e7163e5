/*
 * Lists the failure kinds whose names go into an RtmTokenException message.
 */
package video.pose.app.interval

enum class RtmTokenFailure {
    UNAVAILABLE,
    AUTH_FAILED,
    PROTOCOL,
    INVALID_RESPONSE,
    TRANSPORT,
}
