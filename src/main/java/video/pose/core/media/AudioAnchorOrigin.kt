/*
 * Lists four possible origins of an audio anchor, one of them UNKNOWN.
 */
package video.pose.core.media

enum class AudioAnchorOrigin {
    HARDWARE,
    SUBSCRIBER_ESTIMATE,
    READ_END_ESTIMATE,
    UNKNOWN,
}
