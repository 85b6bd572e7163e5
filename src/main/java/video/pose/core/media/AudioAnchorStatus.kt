/*
 * Lists three audio anchor outcomes: SUCCESS, FAILED and UNKNOWN.
 */
package video.pose.core.media

enum class AudioAnchorStatus {
    SUCCESS,
    FAILED,
    UNKNOWN,
}
